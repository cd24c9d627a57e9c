/*
 * Takes the install directory from the first argument and moves four mode values and four module
 * on/off states out of modules_SAVED.txt and into modules.txt. main calls readFiles, which scans
 * the saved file into static flags. It then calls writeFiles, which streams modules.txt into
 * modulesNEW.txt, rewrites the matching lines from those flags and renames the result over the
 * original. The static fields are the only link between the two passes, so the read must come
 * first. writeFailed is raised during the rewrite and cleared only after the rename step, and the
 * saved file is deleted only while it is clear.
 */
package copysettings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Carries the saved settings from modules_SAVED.txt over into modules.txt.
 */
public class CopySettings {

    private static final String MODULES_SAVED = "modules_SAVED.txt";
    
    /**
     * Set once by main from args[0] and used by writeFiles to build the modules.txt and
     * modulesNEW.txt paths.
     */
    private static String installDir = "";
    /**
     * Stays false if modules.txt does not exist, because writeFiles then never raises it, so main
     * still deletes modules_SAVED.txt.
     */
    private static boolean writeFailed = false;

    //User selection options.
    private static boolean practiceManagementMode = false;
    /**
     * These mode flags only change when an uncommented line holds exactly "true" or "false" after
     * the first '=', so each keeps its previous value otherwise.
     */
    private static boolean debuggerMode = false;
    private static boolean trayMode = false;
    private static boolean ddeMode = false;

    
    //User selection options.
    private static boolean cameraModule = false;
    /**
     * Unlike the mode flags, each module flag is set by every line that names its key: a line with
     * '#' anywhere sets it false and any other line sets it true, so the last such line in the
     * saved file decides.
     */
    private static boolean twainModule = false;
    private static boolean dicomRemoveableMediaModule = false;
    private static boolean lightboxModule = false;
    
    public static void main(String[] args) {

        //Check to see if a path was specified, if not then do nothing
        installDir = args.length > 0 ? args[0] : "";
        // With no argument, nothing is read, written or deleted.
        if (installDir == null || installDir.isEmpty()) {
            return;
        }
      
        // Paths are built with a slash separator, so the install directory is given without a
        // trailing one.
        File mSaved = new File(installDir + "/" + MODULES_SAVED);

        //Run if following files exist.
        if (!mSaved.exists()) {
            return;
        }
        // A read error inside readFiles is swallowed, so any flags set before the failure keep
        // their values and the rest stay false.
        readFiles(mSaved);  
        // Must follow readFiles. If modules_SAVED.txt is unreadable, every flag keeps its default
        // false, so all four modes are written as false and all four load lines come out commented.
        writeFiles();
        
        //Remove the modules_SAVED.txt unless producing modules.txt failed
        if (!writeFailed) {
            // The result of delete is not checked, so a saved file that cannot be removed stays in
            // place.
            mSaved.delete();
        }
    }

    /**
     * Reads the file one line at a time and matches keys by substring, so a key anywhere in the
     * line counts, and the checks are independent, so one line can set several flags.
     */
    private static void readFiles(File mod) {

        if (mod.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(mod));

                String readLine = "";

                while ((readLine = br.readLine()) != null) {

                    // A '#' anywhere in the line skips it, so "app.pmmode=true # note" is ignored
                    // as well as "#app.pmmode=true".
                    if (readLine.contains("app.pmmode") && !readLine.contains("#")) {

                        // Appending "=" makes sure index 1 exists: "app.pmmode" becomes
                        // ["app.pmmode", ""], whose empty value leaves the flag unchanged, and
                        // "app.pmmode=true" becomes ["app.pmmode", "true", ""]. Spaces are not
                        // trimmed, so "app.pmmode = true" yields " true" and also leaves the flag
                        // unchanged.
                        String[] line = (readLine + "=").split("=", -1);
                        
                        // Matching ignores case, so "TRUE" and "False" are accepted.
                        if(line[1].equalsIgnoreCase("false")) {
                            practiceManagementMode = false;
                        } else if(line[1].equalsIgnoreCase("true")) {
                            practiceManagementMode = true;
                        }
                    }

                    if (readLine.contains("debugger.enabled") && !readLine.contains("#")) {

                        String[] line = (readLine + "=").split("=", -1);
                        if(line[1].equalsIgnoreCase("false")) {
                            debuggerMode = false;
                        } else if(line[1].equalsIgnoreCase("true")) {
                            debuggerMode = true;
                        }
                    }

                    if (readLine.contains("app.traymode") && !readLine.contains("#")) {

                        String[] line = (readLine + "=").split("=", -1);
                        if(line[1].equalsIgnoreCase("false")) {
                            trayMode = false;
                        } else if(line[1].equalsIgnoreCase("true")) {
                            trayMode = true;
                        }

                    }

                    if (readLine.contains("app.ddemode") && !readLine.contains("#")) {

                        String[] line = (readLine + "=").split("=", -1);
                        if(line[1].equalsIgnoreCase("false")) {
                            ddeMode = false;
                        } else if(line[1].equalsIgnoreCase("true")) {
                            ddeMode = true;
                        }
                       
                    }              
                    
                    if (readLine.contains("load.camera")) {

                        if (readLine.contains("#")) {
                            cameraModule = false;
                        } else {
                            cameraModule = true;
                        }
                    }

                    if (readLine.contains("load.twaindriver")) {

                        if (readLine.contains("#")) {
                            twainModule = false;
                        } else {
                            twainModule = true;
                        }
                    }
                    
                    if (readLine.contains("load.dicomrm")) {

                        if (readLine.contains("#")) {
                            dicomRemoveableMediaModule = false;
                        } else {
                            dicomRemoveableMediaModule = true;
                        }
                    }                    
                    
                    if (readLine.contains("load.lightbox")) {

                        if (readLine.contains("#")) {
                            lightboxModule = false;
                        } else {
                            lightboxModule = true;
                        }

                    }
                }
                
                // Reached only when every line was read, since an exception jumps straight to the
                // empty handlers.
                br.close();                               
            } catch (FileNotFoundException fnf) {
                
            } catch (IOException ioe) {
                
            }
        }
    }

    /**
     * Removes the leading '#' marks (after any indentation) and then any trailing '#' comment.
     */
    private static String uncomment(String line) {
        // Strips each '#' that has only whitespace before it. For "  ##load.camera=x # note" the
        // two leading marks go, leaving "  load.camera=x # note", and the next '#' follows text,
        // so the trimmed "load.camera=x" is returned. With no trailing '#', the indentation is
        // kept.
        int hash = line.indexOf('#');
        while (hash >= 0 && line.substring(0, hash).trim().isEmpty()) {
            line = line.substring(0, hash) + line.substring(hash + 1);
            hash = line.indexOf('#');
        }
        return hash < 0 ? line : line.substring(0, hash).trim();
    }

    /**
     * Builds the new content in a separate file and swaps it in only after the whole of
     * modules.txt has been copied, so an exception partway through leaves modules.txt untouched.
     */
    private static void writeFiles() {        
        
        File mod = new File(installDir + "/" + "modules.txt");       
        File newMod = new File(installDir + "/" + "modulesNEW.txt");
        
        // If modules.txt is missing, nothing is written and writeFailed keeps its current value.
        if (mod.exists()) {
            try {
                // Raised before anything can throw, so any exception below leaves it true and main
                // keeps modules_SAVED.txt.
                writeFailed = true;
                BufferedWriter bw = new BufferedWriter(new FileWriter(newMod));
                BufferedReader br = new BufferedReader(new FileReader(mod));
                
                String readLine = "";
                String writeLine = "";
                
                // Each input line produces exactly one output line, so line order and count are
                // kept.
                while ((readLine = br.readLine()) != null) {
                    
                    // A commented mode line does not match here and falls through to the checks
                    // below, and is copied unchanged unless it also holds a load key.
                    if (readLine.contains("app.pmmode") && !readLine.contains("#")) {

                        // The whole line is rebuilt from the flag, so any text after the value in
                        // modules.txt is dropped.
                        writeLine = "app.pmmode=" + practiceManagementMode;
                        bw.write(writeLine);
                        bw.newLine();
                        continue;
                    }
                    
                    if (readLine.contains("debugger.enabled") && !readLine.contains("#")) {

                        writeLine = "debugger.enabled=" + debuggerMode;
                        bw.write(writeLine);
                        bw.newLine();
                        continue;
                    }
                    
                    if (readLine.contains("app.traymode") && !readLine.contains("#")) {

                        writeLine = "app.traymode=" + trayMode;
                        bw.write(writeLine);
                        bw.newLine();
                        continue;
                    }
                    
                    if (readLine.contains("app.ddemode") && !readLine.contains("#")) {

                        writeLine = "app.ddemode=" + ddeMode;
                        bw.write(writeLine);
                        bw.newLine();
                        continue;
                    }
                                                      
                    // Each load line is kept or re-enabled when its flag is true and commented out
                    // when false, so the line keeps its place and only its '#' marks change.
                    if (readLine.contains("load.twaindriver")) {
                        
                        if(twainModule) {
                            if (!readLine.contains("#")) {
                                writeLine = readLine;
                            } else {
                                // Removes the leading '#' and any trailing comment.
                                // "#load.twaindriver=x" becomes "load.twaindriver=x".
                                writeLine = uncomment(readLine);
                            }
                        } else if (!twainModule){       
                            if (!readLine.contains("#")) {
                                // A single '#' is enough to disable the line: "load.twaindriver=x"
                                // becomes "#load.twaindriver=x".
                                writeLine = "#" + readLine;
                            } else {
                                // A line that already holds a '#' anywhere counts as disabled and
                                // is copied as is.
                                writeLine = readLine;
                            }
                        }
                      
                        bw.write(writeLine);
                        bw.newLine();
                        continue;
                    } 
                    
                    // Same keep, re-enable or comment-out rule as the twain line, driven by
                    // dicomRemoveableMediaModule.
                    if (readLine.contains("load.dicomrm")) {
                        
                        if(dicomRemoveableMediaModule) {
                            if (!readLine.contains("#")) {
                                writeLine = readLine;
                            } else {
                                writeLine = uncomment(readLine);
                            }
                        } else if (!dicomRemoveableMediaModule){       
                            if (!readLine.contains("#")) {
                                writeLine = "#" + readLine;
                            } else {
                                writeLine = readLine;
                            }
                        }
                      
                        bw.write(writeLine);
                        bw.newLine();
                        continue;
                    }                    
                    
                    // Same rule again, driven by cameraModule.
                    if (readLine.contains("load.camera")) {
                        
                        if(cameraModule) {
                            if (!readLine.contains("#")) {
                                writeLine = readLine;
                            } else {
                                writeLine = uncomment(readLine);
                            }
                        } else if (!cameraModule){       
                            if (!readLine.contains("#")) {
                                writeLine = "#" + readLine;
                            } else {
                                writeLine = readLine;
                            }
                        }
                      
                        bw.write(writeLine);
                        bw.newLine();
                        continue;
                    }                      
                    
                    // Same rule again, driven by lightboxModule.
                    if (readLine.contains("load.lightbox")) {
                        
                        if(lightboxModule) {
                            if (!readLine.contains("#")) {
                                writeLine = readLine;
                            } else {
                                writeLine = uncomment(readLine);
                            }
                        } else if (!lightboxModule){       
                            if (!readLine.contains("#")) {
                                writeLine = "#" + readLine;
                            } else {
                                writeLine = readLine;
                            }
                        }
                      
                        bw.write(writeLine);
                        bw.newLine();
                        continue;
                    }                        
                    
                    //Copy any other line unchanged to the new file.
                    bw.write(readLine);
                    // newLine writes the platform line separator, so the rewritten file takes the
                    // local line endings, whatever the original used.
                    bw.newLine();                       
                    
                } //While
                
                br.close();
                // Closing the writer flushes the buffered output to modulesNEW.txt, which has to
                // happen before that file is renamed over modules.txt.
                bw.close();
                
                //Delete original modules.txt
                mod.delete();
                //Rename modulesNEW.txt to original modules.txt
                newMod.renameTo(mod);
                // Cleared after the delete and rename calls without checking their boolean
                // results, so main deletes the saved file once this line runs.
                writeFailed = false;
                
            } catch (FileNotFoundException fnf) {
                
            } catch (IOException ioe) {
                
            } //Try/Catch
        } //If            
    }
}
