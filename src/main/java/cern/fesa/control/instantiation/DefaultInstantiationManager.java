/*
 * Creates per-FEC folders and instantiation files for a deploy unit, and migrates existing
 * instantiation files to their current parameter schema. createFec makes a "test/<fec>" folder
 * inside the folder that holds the deploy-unit file. createInstance fills a new file from one of
 * two sources: a validated base instance, or a skeleton generated from the FEC's schema under the
 * project's "generated/xml" folder. It then stamps names, a timestamp and global device names on
 * it. promoteInstance backs a file up, rewrites it through the schema promoter and revalidates it,
 * using the XSPromoter configured in the constructor, which also generates the skeletons.
 */
package cern.fesa.control.instantiation;

import cern.fesa.control.validation.Validator;
import cern.fesa.model.document.FesaDocument;
import cern.fesa.model.entity.InstantiationClass;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.xml.XmlUtils;
import cern.fesa.utils.time.TimeUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import jlibs.xml.sax.XMLDocument;
import jlibs.xml.xsd.XSConfiguration;
import jlibs.xml.xsd.XSParser;
import jlibs.xml.xsd.XSPromoter;

import org.apache.xerces.xs.XSModel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Class providing the default implementation of the {@link InstantiationManager}.
 */
public class DefaultInstantiationManager implements InstantiationManager
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultInstantiationManager.class);
    
    /**
     * FEC specific instantiation parameter schema extension.
     */
    private final static String INSTANCE_SCHEMA_EXTENSION =  "-InstantiationSchemaFEC.xsd";

    /**
     * Validator to validate & update the instantiation class .
     */
    protected static final Validator VALIDATOR = new Validator();
    /**
     * To apply transformations to the Xsl document.
     */
    protected final TransformerFactory transformerFactory;

    /**
     * Xml schema promotor (for generating documents given a schema).
     */
    protected final XSPromoter xsPromoter;

    public DefaultInstantiationManager()
    {
        // Requests the Xalan factory by class name instead of the platform default; the standard
        // API throws TransformerFactoryConfigurationError if that class cannot be loaded.
        this.transformerFactory = TransformerFactory.newInstance("org.apache.xalan.processor.TransformerFactoryImpl",
                null);

        // Create the configuration for xsd promotion
        XSConfiguration configuration = new XSConfiguration();
        // These settings make the generated document minimal and repeatable: only required
        // elements and attributes, fixed attribute values filled in, no random values, and minimum
        // and maximum both 1, so each repeatable element and list appears exactly once.
        configuration.showContentModel = false;
        configuration.generateFixedAttributes = true;
        configuration.generateOptionalAttributes = false;
        configuration.generateOptionalElements = false;
        configuration.randomizeValues = false;
        configuration.minimumElementsGenerated = 1;
        configuration.maximumElementsGenerated = 1;
        configuration.minimumListItemsGenerated = 1;
        configuration.maximumListItemsGenerated = 1;

        this.xsPromoter = new XSPromoter(configuration);
    }

    @Override
    public File createFec(FesaDocument deployUnit, String fecName, Map<String, String> fecConfigs) throws FesaException
    {
        LOGGER.debug("Create FEC {} for deploy-unit {}", fecName, deployUnit.getName());

        File srcFolder = deployUnit.getParentFile();
        // For example, a deploy-unit file in /ws/du/src with fecName "fec1" gives the folder
        // /ws/du/src/test/fec1.
        File fecFolder = new File(srcFolder, "test" + File.separator + fecName);

        // An existing folder is returned as it is, with no change to its permissions.
        if (!fecFolder.exists())
        {
            fecFolder.mkdirs();
            // The second argument false grants write permission to all users, not only the owner.
            fecFolder.setWritable(true, false);
        }
        return fecFolder;
    }

    @Override
    public FesaDocument createInstance(FesaDocument deployUnit, File fecFolder, String instanceName,
            FesaDocument baseInstance) throws FesaException
    {
        File projectRoot = deployUnit.getProjectPath();
        // For example, project root /ws/myDU and FEC folder "fec1" give
        // /ws/myDU/generated/xml/fec1-InstantiationSchemaFEC.xsd; the skeleton path needs this
        // file to exist.
        File schemaFile = new File(projectRoot, "generated" + File.separator + "xml" + File.separator
                + fecFolder.getName() + INSTANCE_SCHEMA_EXTENSION);

        try
        {
            InstantiationClass instance;

            if (baseInstance != null)
            {
                // A base file must be an instantiation class and validate without errors before
                // its XML is reused; either failure is rethrown unchanged by the FesaException
                // catch below.
                if (!baseInstance.isInstantiationClass())
                {
                    throw new FesaException("Base file " + baseInstance.getAbsolutePath() + " is not an instance file");
                }
                else if (Validator.containsError(VALIDATOR.validate(baseInstance, false)))
                {
                    throw new FesaException("Base file " + baseInstance.getAbsolutePath() + " is not valid");
                }
                instance = new InstantiationClass(XmlUtils.buildDocument(baseInstance));
            }
            else
            {
                // With no base, the content comes from the schema alone, so each device and field
                // appears once with its required structure.
                instance = createInstanceSkeleton(schemaFile);
            }

            // Add schema back: not present in generated file

            instance.setSchema(schemaFile);

            // Set FEC/project/dev name/timestamp from project path

            String duName = projectRoot.getName();
            // The deploy-unit name is the project root folder's name and the FEC name is the FEC
            // folder's name, not values read from the document.
            String fecName = fecFolder.getName();

            instance.setDeployUnitName(duName);
            // For example, deploy unit "myDU" and FEC "fec1" give the server name "myDU.fec1".
            instance.setServerName(duName + "." + fecName);

            try
            {
                instance.setFecName(fecName);
                instance.setTimestamp(TimeUtils.getTime());
            }
            catch (FesaException ex)
            {
                // Failing to set the FEC name or timestamp is only logged, so the file is still
                // created without them.
                LOGGER.info("Could not set FEC name or timestamp in instance file");
            }

            // Create global device names

            List<String> classNames = instance.getClassNames();
            for (String className : classNames)
            {
                // Derived from class, deploy-unit and FEC names so it is stable
                int hash = (className + duName + fecName).hashCode();
                // String.hashCode is fully specified, so the same class, deploy-unit and FEC names
                // give the same name on every run; toHexString treats a negative hash as unsigned,
                // so the suffix has at most eight hex digits.
                instance.setClassGlobalDeviceName(className, "GD_"
                        + Integer.toHexString(hash).toUpperCase());
            }

            // Change IDs and device names

            if (baseInstance != null)
            {
                // Remove all device IDs
                List<Element> allDevices = instance.getAllDeviceElements();
                // IDs are dropped from every device so the new file does not reuse any ID from the
                // base file.
                for (Element device : allDevices)
                {
                    if (device.hasAttribute("ID"))
                    {
                        device.removeAttribute("ID");
                    }
                }

                // Change all the names forming invalid/non-unique name
                List<Element> devices = instance.getDeviceInstanceElements(null);
                for (Element device : devices)
                {
                    // For example, a device named "BPM1" becomes "BPM1_new", so the copy's device
                    // names differ from those of the base file.
                    String newName = device.getAttribute("name") + "_new";
                    device.setAttribute("name", newName);
                }
            }

            // Save file
            FesaDocument fesaDocument = new FesaDocument(fecFolder, instanceName + ".instance");
            // The file is named after instanceName with the ".instance" extension, inside the FEC
            // folder.
            fesaDocument.write(instance);
            return fesaDocument;
        }
        catch (FesaException e)
        {
            // FesaExceptions keep their own message; any other exception, such as a parse or I/O
            // error, is wrapped in a generic creation error.
            throw e;
        }
        catch (Exception e)
        {
            throw new FesaException("Error while creating new instantiation class", e);
        }
    }

    @Override
    public void promoteInstance(FesaDocument instanceFile) throws FesaException
    {
        try
        {
            // Backup instantiation class
            File backup = new File(instanceFile.getParentFile(), instanceFile.getName() + ".backup");
            // The backup is taken before anything is read or written, replacing any earlier
            // backup, so the pre-promotion content survives a failed promotion.
            Files.copy(instanceFile.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);

            // Get old instantiation class
            InstantiationClass oldInstance = (InstantiationClass) instanceFile.read();
            // The schema comes from the old file's own reference, so promotion targets whatever
            // schema that reference now points to.
            File schemaFile = oldInstance.getSchema();

            // Create new instantiation class and overwrite
            InstantiationClass newInstance = promote(oldInstance, schemaFile);
            // Promoted output carries no schema reference, so it is restored before the file is
            // written.
            newInstance.setSchema(schemaFile);
            instanceFile.write(newInstance);

            // Check if promotion succeeded by validating the file
            instanceFile.read();
            Validator validator = new Validator();
            if (Validator.containsError(validator.validate(instanceFile, true)))
            {
                // This exception is also caught by the catch below and wrapped again, so callers
                // see the generic promotion message with this one as the cause.
                throw new FesaException("Promoted instantiation class " + instanceFile.getName() + " does not validate");
            }
        }
        catch (Exception e)
        {
            throw new FesaException("Error while promoting instantiation class " + instanceFile.getName(), e);
        }
    }

    protected InstantiationClass createInstanceSkeleton(File schemaFile) throws TransformerConfigurationException,
            ParserConfigurationException
    {
        // The schema is parsed on each call, so the skeleton reflects the file's current content.
        XSModel xsModel = new XSParser().parse(schemaFile.toURI().toString());
        DOMResult result = new DOMResult();
        this.xsPromoter.generate(xsModel, new QName("instantiation-unit"), new XMLDocument(result, false, 0,
                "UTF-8"));

        // Package as xml document
        Node root = result.getNode();
        Document d = null;
        // The DOMResult node is used directly when it is already a Document; otherwise a Document
        // is built around it, because InstantiationClass is constructed from a Document.
        if (root instanceof Document)
        {
            d = (Document) root;
        }
        else
        {
            d = XmlUtils.buildDocument(root);
        }

        return new InstantiationClass(d);
    }

    /**
     * Promote old instantiation class to new instantiation class respecting the new instantiation parameter schema.
     * 
     * @param oldInstantiationClass old instantiation class
     * @param schemaFile instantiation parameter schema
     * @return new instantiation class respecting the new instantiation parameter schema
     * @throws TransformerConfigurationException
     * @throws ParserConfigurationException
     */
    private InstantiationClass promote(InstantiationClass oldInstantiationClass, File schemaFile)
            throws TransformerConfigurationException, ParserConfigurationException
    {
        // Load the instantiation parameter schema
        XSModel xsModel = new XSParser().parse(schemaFile.toURI().toString());

        // Create new instantiation class based on the new instantiation parameter schema
        DOMResult result = new DOMResult();
        this.xsPromoter.promote(xsModel, oldInstantiationClass.getXmlDocument(), new XMLDocument(result, false, 0,
                "UTF-8"));

        // Copy the new instantiation class
        Node root = result.getNode();
        Document d = null;
        if (root instanceof Document)
        {
            d = (Document) root;
        }
        else
        {
            d = XmlUtils.buildDocument(root);
        }

        // Return the new instantiation class
        return new InstantiationClass(d);
    }

    @Override
    public Map<String, String[]> getFecConfigs()
    {
        // Returns an empty map, so this implementation offers no FEC configuration options.
        return Collections.emptyMap();
    }
}
