package sun.util.logging.rsso;

import com.zaldetra.rsso.commons.Str;
import com.zaldetra.rsso.logging.RssoLogger;

import java.io.File;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for simplify logging.<br>
 * By now it use {@link RssoLogger} logger as implementator.
 */
public class Log {
    /**
     * Static-only facade over RssoLogger; every call goes through getLogger(), so whatever logger
     * RssoLogger returns at that moment is used.
     */
    private Log(){}
    /**
     * Configure log output in console.
     * @param enableOut if true, enable console output. False disable it.
     */
    public static void consoleOut(boolean enableOut){
        RssoLogger.consoleOut(enableOut);
    }
    /**
     * Set directory of the log config file.
     * @param dir - directory, which of config file need.
     * @see RssoLogger#setLogCfgDir(File)
     */
    public static void setLogCfgDir(File dir){
        RssoLogger.setLogCfgDir(dir);
    }
    /**
     * Set name for log file or format for name.
     * @param nameFormat current format for log's name
     * @see RssoLogger#setNameFormat(String)
     */
    public static void setNameFormat(String nameFormat) {RssoLogger.setNameFormat(nameFormat);}

    /**
     * Get format set by {@link #setNameFormat(String)}.
     * @return current set format for log's name.
     */
    public static String getNameFormatSpecified(){
        return RssoLogger.getNameFormatSpecified();
    }

    /**
     * Write log on {@link Level#INFO} level.
     * @param format base log format. Format specification was on {@link Str#concat} method.
     * @param parArgs log's parameters
     */
    public static void info(String format, Object... parArgs){
        Logger logger=getLogger();
        // The level check comes before Str.concat, so no message is built when INFO is off. The
        // other write methods follow the same pattern.
        if(logger.isLoggable(Level.INFO)){logger.info(Str.concat(format, parArgs));}

    }

    /**
     * Check that {@link Level#WARNING} log level is enable.
     * @return if is enabled return <code>true</code>.
     */
    public static boolean isWarn() {
        return getLogger().isLoggable(Level.WARNING);
    }

    /**
     * Write log on {@link Level#WARNING} level.
     * @param format base log format. Format specification was on {@link Str#concat} method.
     * @param parArgs log's parameters
     */
    public static void warn(String format, Object...parArgs){
        Logger logger=getLogger();
        if(logger.isLoggable(Level.WARNING)){logger.warning(Str.concat(format, parArgs));}
    }


    /**
     * Write log on {@link Level#WARNING} level.
     * @param logText base log text
     * @param parArgs log's parameters
     * @param ex - throwable which will printed with log's data
     */
    public static void warn(Throwable ex,String logText, Object... parArgs) {
        Logger logger=getLogger();
        if(logger.isLoggable(Level.WARNING)){logger.log(Level.WARNING,Str.concat(logText, parArgs),ex);}
    }

    /**
     * Write log on {@link Level#SEVERE} level.
     * @param format base log format. Format specification was on {@link Str#concat} method.
     * @param parArgs log's parameters
     */
    public static void error(String format, Object... parArgs) {
        Logger logger=getLogger();
        if(logger.isLoggable(Level.SEVERE)){logger.severe(Str.concat(format, parArgs));}
    }


    /**
     * Write log on {@link Level#SEVERE} level.
     * @param logText base log text
     * @param parArgs log's parameters
     * @param ex - throwable which will printed with log's data
     */
    public static void error(Throwable ex,String logText, Object... parArgs) {
        Logger logger=getLogger();
        if(logger.isLoggable(Level.SEVERE)){logger.log(Level.SEVERE, Str.concat(logText, parArgs), ex);}
    }

    /**
     * Check that {@link Level#FINEST} log level is enable.
     * @return if is enabled return <code>true</code>.
     */
    public static boolean isDebug() {
        // Debug here means FINEST, not FINE or FINER, so a logger set to FINE still reports false
        // and drops all debug output.
        return getLogger().isLoggable(Level.FINEST);
    }


    /**
     * Write log on {@link Level#FINEST} level.
     * @param ex - throwable which will printed with log's data
     * @param logText base log text
     * @param parArgs log's parameters
     */
    public static void debug(Throwable ex,String logText, Object... parArgs){
        Logger logger=getLogger();
        if(logger.isLoggable(Level.FINEST)){logger.log(Level.FINEST,Str.concat(logText, parArgs),ex);}
    }

    /**
     * Write log on {@link Level#FINEST} level.
     * @param format base log format. Format specification was on {@link Str#concat} method.
     * @param parArgs log's parameters - primitive Objects
     */
    public static void debug(String format, Object... parArgs) {
        Logger logger=getLogger();
        if(logger.isLoggable(Level.FINEST)){logger.finest(Str.concat(format, parArgs));}
    }

    /**
     * Write log on {@link Level#FINEST} level.
     * @param format base log format. Format specification was on {@link Str#concat} method.
     * @param parArgs log's parameters - {@link java.util.function.Supplier}
     * @see #debug(String, Object...)
     */
    public static void debug(String format, Supplier<?> ...parArgs){
        Logger logger=getLogger();
        if(logger.isLoggable(Level.FINEST)){
            // Suppliers run in argument order, and each one's result fills the matching
            // placeholder of format.
            Object[] argsObj=Arrays.stream(parArgs).map(Supplier::get).toArray(len->new Object[len]);
            logger.finest(Str.concat(format, argsObj));
        }
    }

    /**
     * Write log on {@link Level#FINEST} level.
     * @param ex -  throwable which will printed with log's data
     */
    public static void debug(Throwable ex) {
        Logger logger=getLogger();
        // An empty message is logged, so only the throwable carries information.
        if(logger.isLoggable(Level.FINEST)){logger.log(Level.FINEST,"",ex);}
    }

    /**
     * Get {@link Logger} which using in this class as implementation.
     * @return instance of Logger.
     * @see RssoLogger#getLogger()
     */
    public static Logger getLogger(){
        // No logger is cached here; each log call fetches it again, so changes made through
        // setLevel or consoleOut apply to the next call.
        return RssoLogger.getLogger();
    }

    /**
     * Set log level.
     * @param level log level which need set.
     * @see RssoLogger#setLogLevel(Level)
     */
    public static void setLevel(Level level){
        RssoLogger.setLogLevel(level);
    }
    /**
     * Get log level.
     * @return get current log level for internal logger.
     * @see RssoLogger#getLevel()
     */
    public static Level getLevel(){
        return RssoLogger.getLevel();
    }

}
