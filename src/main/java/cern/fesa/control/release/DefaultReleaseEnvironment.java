/*
 * Mutable holder for one release environment's settings, filled in through setters: its name,
 * version format, whether dev releases are allowed, whether it is a production environment, and
 * the database environment name. Equality and hash code rest on the name alone, so two
 * environments with the same name are equal whatever their other settings.
 */
package cern.fesa.control.release;

import cern.fesa.control.version.VersionFormat;

/**
 * Default release environment.
 */
public class DefaultReleaseEnvironment implements ReleaseEnvironment
{
    private String name;
    private boolean devReleaseAllowed;
    private boolean productionEnvironement;
    private VersionFormat versionFormat;

    /**
     * Name of the database environment.
     */
    private String currDatabaseEnvironment;

    @Override
    public String getName()
    {
        return name;
    }
    
    @Override
    public VersionFormat getVersionFormat()
    {
        return versionFormat;
    }

    @Override
    public boolean isDevReleaseAllowed()
    {
        return devReleaseAllowed;
    }

    @Override
	public boolean isProductionEnvironment() 
    {
		return productionEnvironement;
	}
    
    @Override
    public void setVersionFormat(VersionFormat versionFormat)
    {
        this.versionFormat = versionFormat;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Sets the name and version format together; the flags and database environment keep their
     * current values.
     */
    @Override
    public void setEnvironment(String envName, VersionFormat verFormat)
    {
        setName(envName);
        setVersionFormat(verFormat);
    }

    @Override
    public void setDevReleaseAllowed(boolean devReleaseAllowed)
    {
        this.devReleaseAllowed = devReleaseAllowed;
    }

    @Override
    public void setProductionEnvironment(boolean productionEnvironement) {
		this.productionEnvironement = productionEnvironement;
	}

    @Override
    public String getDatabaseEnvironment() 
    {
        return currDatabaseEnvironment;
    }
    
    @Override
    public void setDatabaseEnvironment(String currDatabaseEnvironment)
    {
        this.currDatabaseEnvironment = currDatabaseEnvironment;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj instanceof ReleaseEnvironment)
        {
            // Any ReleaseEnvironment implementation can be equal to this one; the argument's name
            // must not be null, since equals is called on it.
            return ((ReleaseEnvironment)obj).getName().equals(getName());
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // The name must be set before hashing, or this throws NullPointerException.
        return getName().hashCode();
    }
}
