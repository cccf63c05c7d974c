/*
 * Prepares and loads the native SKS layer. checkDir requires an existing path that is not a
 * regular file, and downloadLibraries collects library URIs by index from ResourceResolver and
 * copies each library into the target directory through a Downloader. loadLibraries then loads the
 * sks-layer library with System.load and prints the versions Engine reports. File-system,
 * security, URI and I/O failures are mapped onto SKSException subtypes, so callers see a setup,
 * access or dependency error.
 */
package cft.isd.security.sks.engine;

import cft.isd.security.sks.SKSException;
import cft.isd.tools.Downloader;
import cft.isd.tools.URIEntry;
import cft.isd.tools.logging.SystemIO;
import cft.isd.tools.resources.ResourceResolver;
import cft.isd.tools.utils.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class Mounter {
    /**
     * Accepts a path that exists and is not a regular file, such as a directory. A missing path or
     * a plain file throws IncorrectSetupException.
     */
    public static void checkDir(String dir) throws SKSException {
        Path path = Paths.get(dir);
        if (Files.exists(path) && !Files.isRegularFile(path)) {
            return;
        }
        throw new SKSException.IncorrectSetupException("sks dir [" + path + "] no exists or it is a regular file");
    }

    /**
     * This method should do all action to delivery libraries
     * to system disk (if required).
     *
     * @param libDir ICE SKS library path.
     * @throws SKSException thrown if something wrong.
     */
    public static void downloadLibraries(String libDir) throws SKSException
    {
        try
        {
            List<URIEntry> libList = new ArrayList<>();
            // Counts up from 0 with no upper bound and stops at the first index whose lookup
            // throws an IOException, so the list holds the URIs found before that index.
            for (int i = 0; ; i++){
                try
                {
                    libList.add(URIEntry.create(ResourceResolver.getLibraryURI(i)));
                }
                catch (IOException e)
                {
                    // An InvalidDependenciesException cause prints its message and is thrown to
                    // abandon the whole download; any other IOException just ends the list.
                    if (e.getCause() instanceof SKSException.InvalidDependenciesException )
                    {
                        SystemIO.STD.err(e.getCause().getMessage());
                        throw (SKSException.InvalidDependenciesException) e.getCause();
                    }
                    break;
                }
            }
            File targetPath = new File(libDir);
            // Overrides downloadFile so each entry's content is read from
            // ResourceResolver.getLibrary by the entry's name.
            Downloader downloader = new Downloader(libList, targetPath) {
                @Override
                public void downloadFile(File targetFile, URIEntry entry) throws IOException
                {
                    SystemIO.STD.out(String.format("downloadFile: Downloading [%s]", entry.getName()));
                    try (InputStream url = ResourceResolver.getLibrary(entry.getName()))
                    {
                        if (url != null)
                        {
                            // REPLACE_EXISTING lets a later run overwrite a library already in the
                            // target directory.
                            Files.copy(url, Paths.get(targetFile.getPath()), StandardCopyOption.REPLACE_EXISTING);
                            // The && chain stops at the first setter that returns false, so later
                            // permissions are not attempted after one fails.
                            boolean permissions = targetFile.setExecutable(true) && targetFile.setReadable(true)
                                    && targetFile.setWritable(true);
                            if (!permissions)
                            {
                                // downloadFile may only throw IOException, so the setup failure
                                // travels as its cause; the outer IOException handler unwraps it
                                // back into a FailureSetupException.
                                throw new IOException(
                                        new SKSException.FailureSetupException(
                                                String.format("Can't set permissions for [%s]",
                                                        entry.getName())));
                            }
                            SystemIO.STD.out("downloadFile: -> ");
                        }
                        else
                        {
                            // A resource missing from ResourceResolver ends up, through the outer
                            // IOException handler, as a new InvalidDependenciesException built
                            // from this exception's message.
                            throw new IOException(new SKSException.InvalidDependenciesException(
                                    String.format("No [%s] found", entry.getName())));
                        }
                    }
                    catch (IOException ex)
                    {
                        // Logs the exception's class and message, then rethrows it unchanged so
                        // the outer handlers can map it.
                        SystemIO.STD.err(
                                String.format("downloadFile: %s %s", ex.getClass().getSimpleName(), ex.getMessage()));
                        throw ex;
                    }
                }
            };
            SystemIO.STD.out("Begin download dependencies.");
            downloader.download();
        }
        catch (AccessDeniedException ex)
        {
            // AccessDeniedException is caught before FileSystemException, which it extends, so
            // access problems keep their own exception type. Other file-system or security errors
            // become FailureSetupException.
            throw new  SKSException.DownloadAccessDeniedException(ex);
        }
        catch (FileSystemException | SecurityException ex)
        {
            throw new  SKSException.FailureSetupException(ex);
        }
        catch (IOException ex)
        {
            // Only a FailureSetupException cause is rethrown as is. Any other IOException,
            // including the wrapped missing-library case, becomes an InvalidDependenciesException
            // carrying the message.
            if (ex.getCause() instanceof SKSException.FailureSetupException){
                throw (SKSException.FailureSetupException) ex.getCause();
            }
            else
            {
                throw new SKSException.InvalidDependenciesException(ex.getMessage());
            }
        }
        catch (URISyntaxException ex)
        {
            // Raised when a collected library URI cannot be parsed into a URIEntry.
            throw new SKSException.InvalidDependenciesException(ex.getMessage());
        }
    }

    /**
     * This method should do all action to load prepared libraries.
     * to system memory.
     *
     * @param libDir ICE SKS library path.
     * @throws SKSException thrown if something wrong.
     */
    public static void loadLibraries(String libDir) throws SKSException{
        try
        {
            SystemIO.STD.out("Start system load libraries.");
            // The file name is sks-layer plus .dll on Windows and .dylib on other systems, for
            // example libDir/sks-layer.dll on Windows.
            Path sks_layer_path = Paths.get(libDir, "sks-layer" + (SystemUtils.isWinOS() ? ".dll" : ".dylib"));
            SystemIO.STD.out("System load library ["+sks_layer_path+"]");
            // Checking first gives a FailureSetupException that names the path, before System.load
            // is reached.
            if (Files.notExists(sks_layer_path))
            {
                throw new SKSException.FailureSetupException(String.format("[%s] no exists", sks_layer_path));
            }
            System.load(sks_layer_path.toString());
            // Both version lines are printed only after System.load has returned without error.
            SystemIO.STD.out("SKS Layer  compatible version ["+ Engine.getCompatibleVersion()+"]");

            SystemIO.STD.out("Native dll compatible version ["+Engine.checkCompatibleVersion()+"]");
        }
        catch (UnsatisfiedLinkError | SecurityException ex)
        {
            // Link errors and security refusals from the load or the Engine version calls are
            // wrapped as FailureSetupException.
            throw new SKSException.FailureSetupException(ex);
        }
    }
}
