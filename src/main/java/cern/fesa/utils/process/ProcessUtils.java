package cern.fesa.utils.process;

import cern.fesa.model.exception.FesaException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs external commands.
 */
public class ProcessUtils {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessUtils.class);

	/**
	 * Runs a command line (split at blanks) in a folder and waits for it; its output goes to the
	 * log.
	 *
	 * @param command the command line, e.g. "make CPU=L867"
	 * @param workingDir folder the command runs in
	 * @throws FesaException if the command cannot start, is interrupted or exits non-zero
	 */
	public static void launchProcess(String command, File workingDir) throws FesaException {
		try {
			Process process = new ProcessBuilder(command.trim().split("\\s+")).directory(workingDir)
					.redirectErrorStream(true).start();
			try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = output.readLine()) != null) {
					LOGGER.info(line);
				}
			}
			int exitCode = process.waitFor();
			if (exitCode != 0) {
				throw new FesaException("Command '" + command + "' exited with code " + exitCode);
			}
		} catch (IOException e) {
			throw new FesaException("Could not run '" + command + "' in " + workingDir, e);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new FesaException("Interrupted while running '" + command + "'", e);
		}
	}
}
