/*
 * Unpacks a zip game data package, given as an open stream or a file path, into folders under
 * external storage, and reports progress and the outcome through a GLHandler.
 * uncompressWithContext checks its inputs, fills the three shared static target folders the first
 * time, and stores the handler. It then runs uncompressWithContextCore on a new thread or on the
 * caller's thread. The core builds a GSBaseZip whose per-entry callback picks a target folder by a
 * key found in the entry name, rebuilds the output path from the text after that key, skips
 * entries that would land outside the folder, and posts a progress message after each routed
 * entry. pauseUncompress and resumeUncompress act on the zip only once the core has created it.
 */
package com.melvolix.game20160908092000;

import android.content.Context;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public class GLGameDataPackage
{
    /**
     * Each target has three values: a lower-case key searched for in entry names, a folder offset
     * under the external storage root, and the resolved folder, which stays null until
     * uncompressWithContext fills it.
     */
    public static String kKeyFilePath_Android_Data = "android/data/" ;
    public static String kObjectFolderPathOffsetExternalStorageDirectory_Data = "Android/data/" ;
    /**
     * Static, so the folder resolved by the first instance to run uncompressWithContext is shared
     * by every later instance.
     */
    public static String kObjectFolderPath_Android_Data = null ;

    public static String kKeyFilePath_Android_OBB = "android/obb/" ;
    public static String kObjectFolderPathOffsetExternalStorageDirectory_OBB = "Android/obb/" ;
    public static String kObjectFolderPath_Android_OBB = null ;

    /**
     * Checked only after both android keys miss, so an entry name holding both android/data/ and
     * this key goes to the data folder.
     */
    public static String kKeyFilePath_Default = "shujubao/" ;
    /**
     * Empty, so the default target is the external storage root itself.
     */
    public static String kObjectFolderPathOffsetExternalStorageDirectory_Default = "" ;
    public static String kObjectFolderPath_Default = null ;

    // State

    public enum kUncompressState
    {
        /**
         * These numbers travel as Message.what in every message this class sends.
         */
        unknown ( 0 ),
        ignored ( 1 ),
        progress ( 2 ) ,
        completed ( 3 ) ,
        failed ( 4 ) ;

        private int _value = 0 ;

        kUncompressState ( int value )
        {
            this._value = value ;
        }

        /**
         * Overloads the enum's built-in valueOf(String); any number outside 0 to 3, for example 9
         * or -1, maps to failed.
         */
        public static kUncompressState valueOf ( int value )
        {
            switch ( value )
            {
                case 0 : return unknown ;
                case 1 : return ignored ;
                case 2 : return progress ;
                case 3 : return completed ;
                default : return failed ;
            }
        }

        public int value ()
        {
            return this._value ;
        }
    }

    /**
     * The core uses the stream whenever it is non-null, otherwise the path; with neither, the core
     * reports completed without unpacking anything.
     */
    protected String _gameDataFilePath = null ;
    protected InputStream _gameDataFileReadStream = null ;

    public kUncompressState lastUncompressState = kUncompressState.unknown ;

    /**
     * Set only when an async run starts and never cleared here, so after one async run every later
     * uncompressWithContext call on this instance is answered with ignored; synchronous runs leave
     * it null and can be repeated.
     */
    protected Thread _uncompressThread = null ;
    /**
     * Volatile because it is assigned on the worker thread in async mode while pauseUncompress and
     * resumeUncompress read it from other threads without the lock.
     */
    protected volatile GSBaseZip _zip = null ;
    /**
     * Replaced by every accepted uncompressWithContext call and read at send time, so a null
     * handler silently drops all messages.
     */
    public GLHandler uncompressHandler = null ;
    /**
     * Decides only whether the core gets its own thread; whether messages are queued or delivered
     * directly is the handler's own mode.
     */
    protected boolean _useAsyncMode = false ;

    public GLGameDataPackage ()
    {
        super () ;
    }

    public GLGameDataPackage ( InputStream gameDataFileReadStream )
    {
        super () ;

        this._gameDataFileReadStream = gameDataFileReadStream ;
    }

    public GLGameDataPackage ( String gameDataFilePath )
    {
        super () ;

        this._gameDataFilePath = gameDataFilePath ;
    }

    /**
     * Compares canonical forms, which resolve ".." segments and symbolic links, and adds a
     * trailing separator to the folder before the prefix test so a sibling folder does not match:
     * for folder /sdcard/Android/data, /sdcard/Android/data/x passes but /sdcard/Android/datax and
     * /sdcard/Android/data/../obb/x fail. The folder itself counts as inside. getCanonicalPath may
     * throw IOException, which leaves the callback as an exception.
     */
    private static boolean isFilePathInsideFolderPath ( String filePath , String folderPath ) throws IOException
    {
        String folderCanonicalPath = new File ( folderPath ).getCanonicalPath () ;
        String fileCanonicalPath = new File ( filePath ).getCanonicalPath () ;
        String folderCanonicalPrefix = folderCanonicalPath.endsWith ( File.separator ) ? folderCanonicalPath : folderCanonicalPath + File.separator ;

        return fileCanonicalPath.equals ( folderCanonicalPath ) || fileCanonicalPath.startsWith ( folderCanonicalPrefix ) ;
    }

    /**
     * Runs the actual unpacking and ends with exactly one completed or failed message. Any
     * exception becomes a failed message, so callers never see it thrown. Synchronized; pause and
     * resume take no lock, so they reach _zip while this runs.
     */
    protected synchronized void uncompressWithContextCore ( Context context )
    {
        try
        {
            // The override ignores the objectFilePath it is given and computes its own from the
            // entry name; entries whose names hold none of the three keys are not written.
            this._zip = new GSBaseZip ()
            {
                @Override
                protected boolean didOutputZipEntryFromEntryReadStreamToObjectFolderPath ( ZipEntry zipEntry , InputStream zipEntryReadStream, byte[] byteBufferReaded, String objectFolderPath , String objectFilePath , float uncompressProgress ) throws IOException
                {
                    boolean outputResult = false ;

                    if ( zipEntry != null )
                    {
                        String entryFilePath = zipEntry.getName();

                        // A null or empty name skips all routing and returns false without a
                        // progress message.
                        if ( entryFilePath != null && entryFilePath.length () >= 1 )
                        {

                            // Matching uses the lower-cased name, but the relative part is cut
                            // from the original, so its case is kept. Example: for
                            // "Game/Android/Data/com.x/a.bin" the key android/data/ is found at 5,
                            // its 13 characters end at 18, and "com.x/a.bin" is appended to the
                            // data folder.
                            String entryFilePathLowerCased = entryFilePath.toLowerCase();
                            int indexOfAndroid_DataInEntryFilePath = entryFilePathLowerCased.indexOf( GLGameDataPackage.kKeyFilePath_Android_Data );

                            if ( indexOfAndroid_DataInEntryFilePath > -1 )
                            {
                                String relativeFilePath = entryFilePath.substring( indexOfAndroid_DataInEntryFilePath + GLGameDataPackage.kKeyFilePath_Android_Data.length () );
                                objectFilePath = GLGameDataPackage.kObjectFolderPath_Android_Data + relativeFilePath;

                                // A relative part containing ../ can resolve outside the folder;
                                // such an entry is skipped by returning false, with no progress
                                // message.
                                if ( !GLGameDataPackage.isFilePathInsideFolderPath ( objectFilePath , GLGameDataPackage.kObjectFolderPath_Android_Data ) )
                                {
                                    return false ;
                                }

                                // The base class writes the entry to the rebuilt path;
                                // objectFolderPath is passed through unchanged.
                                outputResult = super.didOutputZipEntryFromEntryReadStreamToObjectFolderPath ( zipEntry , zipEntryReadStream , byteBufferReaded , objectFolderPath , objectFilePath , uncompressProgress );
                            }
                            else
                            {
                                int indexOfAndroid_OBBInEntryFilePath = entryFilePathLowerCased.indexOf( GLGameDataPackage.kKeyFilePath_Android_OBB );

                                if ( indexOfAndroid_OBBInEntryFilePath > -1 )
                                {
                                    String relativeFilePath = entryFilePath.substring( indexOfAndroid_OBBInEntryFilePath + GLGameDataPackage.kKeyFilePath_Android_OBB.length () );
                                    objectFilePath = GLGameDataPackage.kObjectFolderPath_Android_OBB + relativeFilePath;

                                    if ( !GLGameDataPackage.isFilePathInsideFolderPath ( objectFilePath , GLGameDataPackage.kObjectFolderPath_Android_OBB ) )
                                    {
                                        return false ;
                                    }

                                    outputResult = super.didOutputZipEntryFromEntryReadStreamToObjectFolderPath ( zipEntry , zipEntryReadStream , byteBufferReaded , objectFolderPath , objectFilePath , uncompressProgress );
                                }
                                else
                                {
                                    int indexOfGameDataInEntryFilePath = entryFilePathLowerCased.indexOf( GLGameDataPackage.kKeyFilePath_Default );

                                    if ( indexOfGameDataInEntryFilePath > -1 )
                                    {
                                        String relativeFilePath = entryFilePath.substring( indexOfGameDataInEntryFilePath + GLGameDataPackage.kKeyFilePath_Default.length () );
                                        objectFilePath = GLGameDataPackage.kObjectFolderPath_Default + relativeFilePath;

                                        if ( !GLGameDataPackage.isFilePathInsideFolderPath ( objectFilePath , GLGameDataPackage.kObjectFolderPath_Default ) )
                                        {
                                            return false ;
                                        }

                                        outputResult = super.didOutputZipEntryFromEntryReadStreamToObjectFolderPath ( zipEntry , zipEntryReadStream , byteBufferReaded , objectFolderPath , objectFilePath , uncompressProgress );
                                    }
                                    else
                                    {
                                        // Entries outside the known folders are skipped without reporting progress
                                        return false ;
                                    }
                                }
                            }

                            // Progress
                            GLHandler uncompressHandler = GLGameDataPackage.this.uncompressHandler;

                            // Sent after every entry that matched a key and passed the folder
                            // check, whether or not the base write returned true; obj carries the
                            // progress value as a Float. In async mode with a direct-mode handler
                            // this runs on the worker thread.
                            if ( uncompressHandler != null )
                            {
                                Message msg = new Message ();
                                msg.what = GLGameDataPackage.kUncompressState.progress.value ();
                                msg.obj = new Float( uncompressProgress );

                                uncompressHandler.sendMessageInAnyMode ( msg );
                            }
                        }
                    }

                    return outputResult ;
                }
            };

            if ( this._gameDataFileReadStream != null )
            {
                // The cache folder is given to the zip as its folder argument; where files
                // actually land is decided by the callback above.
                final String cacheFolderPath = context.getCacheDir().getPath();

                if ( this._zip.uncompressZipFileStream ( this._gameDataFileReadStream , this._gameDataFileReadStream.available () , cacheFolderPath ) == false )
                {
                    // Failed
                    if ( this.uncompressHandler != null )
                    {
                        Message msg = new Message ();
                        msg.what = kUncompressState.failed.value ();
                        this.uncompressHandler.sendMessageInAnyMode ( msg );
                    }
                }
                else
                {
                    // Completed
                    if ( this.uncompressHandler != null )
                    {
                        Message msg = new Message ();
                        msg.what = kUncompressState.completed.value ();
                        this.uncompressHandler.sendMessageInAnyMode ( msg );
                    }
                }
            }
            else if ( this._gameDataFilePath != null )
            {
                File gameDataFile = new File( this._gameDataFilePath );

                final String cacheFolderPath = context.getCacheDir().getPath() ;

                if ( this._zip.uncompressZipFile ( gameDataFile , cacheFolderPath ) == false )
                {
                    // Failed
                    if ( this.uncompressHandler != null )
                    {
                        Message msg = new Message();
                        msg.what = kUncompressState.failed.value();
                        this.uncompressHandler.sendMessageInAnyMode( msg );
                    }
                }
                else
                {
                    // Completed
                    if ( this.uncompressHandler != null )
                    {
                        Message msg = new Message();
                        msg.what = kUncompressState.completed.value();
                        this.uncompressHandler.sendMessageInAnyMode( msg );
                    }
                }
            }
            else
            {
                // Completed
                if ( this.uncompressHandler != null )
                {
                    Message msg = new Message();
                    msg.what = kUncompressState.completed.value();
                    this.uncompressHandler.sendMessageInAnyMode( msg );
                }
            }
        }
        catch ( Exception e )
        {
            // Exceptions from zip creation, the cache lookup, available() or the zip calls end
            // here and become a single failed message.
            GSBaseLog.error ( "GLGameDataPackage 解压缩游戏数据包出错:\n" + e.toString() ) ;

            if ( this.uncompressHandler != null )
            {
                Message msg = new Message () ;
                msg.what = kUncompressState.failed.value() ;
                this.uncompressHandler.sendMessageInAnyMode ( msg );
            }
        }
    }

    /**
     * Answers ignored when an async run has already started, even if context is also null, because
     * the second check overwrites failed; otherwise a null context is answered with failed. Both
     * replies go only to the handler passed in and leave the stored handler unchanged. Because
     * this method and the core share the instance lock, a call made during an async run waits
     * until that run ends before answering ignored.
     */
    public synchronized void uncompressWithContext ( final Context context , GLHandler uncompressHandler , boolean useAsyncMode )
    {
        kUncompressState uncompressState = kUncompressState.unknown ;

        if ( context == null )
        {
            uncompressState = kUncompressState.failed ;
        }

        if ( this._uncompressThread != null )
        {
            uncompressState = kUncompressState.ignored ;
        }

        if ( uncompressState != kUncompressState.unknown )
        {
            if ( uncompressHandler != null )
            {
                Message msg = new Message () ;
                msg.what = uncompressState.value () ;
                uncompressHandler.sendMessageInAnyMode ( msg ) ;
            }
        }
        else
        {
            // Adds a trailing separator when missing so the offsets can be appended directly:
            // "/storage/emulated/0" becomes "/storage/emulated/0/", and the data folder becomes
            // "/storage/emulated/0/Android/data/".
            String externalStorageDirectoryPath  = Environment.getExternalStorageDirectory ().getPath ();
            String externalStorageDirectoryPathTail =  externalStorageDirectoryPath.substring( externalStorageDirectoryPath.length () - 1 ) ;
            if ( !externalStorageDirectoryPathTail.equals( File.separator ) )
            {
                externalStorageDirectoryPath += File.separator ;
            }

            // The application object must be a GameLauncher; otherwise this cast throws
            // ClassCastException to the caller, outside the core's catch, and no message is sent.
            GameLauncher applicationContext = (GameLauncher) context.getApplicationContext () ;

            // Filled only while null, so folders set earlier, by an earlier call or by assigning
            // the public fields, are kept.
            if ( GLGameDataPackage.kObjectFolderPath_Android_Data == null )
            {
                GLGameDataPackage.kObjectFolderPath_Android_Data = externalStorageDirectoryPath + GLGameDataPackage.kObjectFolderPathOffsetExternalStorageDirectory_Data ;
            }

            if ( GLGameDataPackage.kObjectFolderPath_Android_OBB == null )
            {
                GLGameDataPackage.kObjectFolderPath_Android_OBB = externalStorageDirectoryPath + GLGameDataPackage.kObjectFolderPathOffsetExternalStorageDirectory_OBB ;
            }

            if ( GLGameDataPackage.kObjectFolderPath_Default == null )
            {
                GLGameDataPackage.kObjectFolderPath_Default = externalStorageDirectoryPath + GLGameDataPackage.kObjectFolderPathOffsetExternalStorageDirectory_Default ;
            }

            // Stored before the core starts so the callback and the outcome messages use this
            // call's handler.
            this.uncompressHandler = uncompressHandler ;
            this._useAsyncMode = useAsyncMode ;

            if ( this._useAsyncMode )
            {
                // The thread calls the synchronized core, so it waits until this method returns
                // and releases the lock, then holds the lock for the whole unpack.
                this._uncompressThread = new Thread ()
                {
                    @Override
                    public void run ()
                    {
                        // Thread.run with no Runnable does nothing; the work is the core call
                        // below.
                        super.run () ;

                        GLGameDataPackage.this.uncompressWithContextCore ( context ) ;
                    }
                };

                this._uncompressThread.start () ;
            }
            else
            {
                // Synchronous mode runs the core on the caller's thread; the lock is reentrant,
                // and every outcome message is handed to the handler before this returns.
                this.uncompressWithContextCore ( context ) ;
            }
        }
    }

    /**
     * Does nothing until the core method has created _zip. It takes no lock, so it works while
     * that core method runs on its worker thread.
     */
    public void pauseUncompress ()
    {
        if ( this._zip != null )
        {
            this._zip.pauseUncompressZipFile () ;
        }
    }

    /**
     * Errors thrown while resuming are reported as failed messages rather than thrown. Like
     * pauseUncompress, it takes no lock.
     */
    public void resumeUncompress ()
    {
        if ( this._zip != null )
        {
            try
            {
                this._zip.resumeUncompressZipFile () ;
            }
            catch ( Exception e )
            {
                GSBaseLog.error ( "GLGameDataPackage 继续解压缩游戏数据包出错:\n" + e.toString() ) ;

                if ( this.uncompressHandler != null )
                {
                    Message msg = new Message () ;
                    msg.what = kUncompressState.failed.value() ;
                    this.uncompressHandler.sendMessageInAnyMode ( msg );
                }
            }
        }
    }
}
