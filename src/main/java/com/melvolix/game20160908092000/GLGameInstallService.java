/*
 * Started service that drives game installation through one GLGameInstallThread worker, chosen by
 * the action of each start intent. The get-game-info action stops any current worker and starts a
 * new one, whose handler assigns the getGameInfo task once the worker reports didAlreadyRunning.
 * The other actions only forward a task, a pause or a resume to the existing worker and do nothing
 * if none has been started, so get-game-info must come first. Binding is not supported, and
 * destroying the service stops the worker.
 */
package com.melvolix.game20160908092000;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;

public class GLGameInstallService extends Service
{
    public static final String kIntentParamName_GameInfo = "gameInfo" ;
    public static final String kIntentParamName_GameRelatedNews = "relatedNews" ;
    public static final String kIntentParamName_GameRelatedGames = "relatedGames" ;

    public static final String kIntentParamName_InstallStep = "installStep" ;
    public static final String kIntentParamName_InstallStepState = "installStepState" ;
    public static final String kIntentParamName_InstallProgress = "installProgress" ;
    public static final String kIntentParamName_InstallSpeed = "installInstallSpeed" ;

    /**
     * Extra names for the results of an environment check: whether the system version and free
     * disk space suffice, and the space needed and present.
     */
    public static final String kIntentParamName_InstallEnvironmentCheckedResult_isSystemVersionValid = "installEnvironmentCheckedResult_isSystemVersionValid" ;
    public static final String kIntentParamName_InstallEnvironmentCheckedResult_isDiskSpaceEnough = "installEnvironmentCheckedResult_isDiskSpaceEnough" ;
    public static final String kIntentParamName_InstallEnvironmentCheckedResult_freeSpaceSizeNeeded = "installEnvironmentCheckedResult_freeSpaceSizeNeeded" ;
    public static final String kIntentParamName_InstallEnvironmentCheckedResult_freeSpaceSizeExisted = "installEnvironmentCheckedResult_freeSpaceSizeExisted" ;

    public enum kInstallStep
    {
        unknown ( 0 ) ,
        downloading_APK ( 1 ) ,
        downloading_GameData ( 2 ) ,
        uncompressing_GameData ( 3 ) ,
        installing_APK ( 4 ) ;

        private int _value = 0 ;

        kInstallStep ( int value )
        {
            this._value = value ;
        }

        /**
         * Any number outside 1 to 4, including 0, maps to unknown.
         */
        public static kInstallStep valueOf ( int value )
        {
            switch ( value )
            {
                case 1 : return kInstallStep.downloading_APK ;
                case 2 : return downloading_GameData ;
                case 3 : return uncompressing_GameData ;
                case 4 : return installing_APK ;
                default : return unknown ;
            }
        }

        public int value ()
        {
            return this._value ;
        }
    }

    public enum kInstallStepOperate
    {
        normal ( 0 ),
        moveFile ( 1 ) ,
        downloadFile ( 2 ) ,
        uncompress ( 3 ) ,
        install ( 4 ) ;

        private int _value = 0 ;

        kInstallStepOperate ( int value )
        {
            this._value = value ;
        }

        /**
         * Numbers outside 0 to 4 fall back to normal, the same as 0.
         */
        public static kInstallStepOperate valueOf ( int value )
        {
            switch ( value )
            {
                case 0 : return kInstallStepOperate.normal ;
                case 1 : return moveFile ;
                case 2 : return downloadFile ;
                case 3 : return uncompress ;
                case 4 : return install ;
                default : return kInstallStepOperate.normal ;
            }
        }

        public int value ()
        {
            return this._value ;
        }
    }

    public enum kInstallStepState
    {
        processing ( 0 ) ,
        pausing ( 1 ) ,
        completed ( 2 ) ,
        failed ( 3 ) ;

        private int _value = 0 ;

        kInstallStepState ( int value )
        {
            this._value = value ;
        }

        /**
         * Any number other than 0, 1 or 2, for example 3 or -1, maps to failed.
         */
        public static kInstallStepState valueOf ( int value )
        {
            switch ( value )
            {
                case 0 : return kInstallStepState.processing ;
                case 1 : return pausing ;
                case 2 : return completed ;
                default : return failed ;
            }
        }

        public int value ()
        {
            return this._value ;
        }
    }

    // State

    GLGameInstallThread _gameInstallThread = null;

    public GLGameInstallService()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand ( intent , flags , startId );

        // A null intent or empty action does nothing but still returns START_REDELIVER_INTENT.
        if ( intent != null )
        {
            String action = intent.getAction();

            if (action != null && action.length () > 0 )
            {
                // Action names are string resources, compared with the intent's action on every
                // start.
                if ( action.equals( this.getString( R.string.gameInstallServiceAction_getGameInfo ) ) )
                {
                    // The previous worker is told to stop but not waited for, and the field then
                    // points at the new one.
                    if ( this._gameInstallThread != null )
                    {
                        this._gameInstallThread.stopTask();
                    }

                    // The no-argument GLHandler queues messages, so handleMessage runs on the
                    // thread that created it, here the service's main thread.
                    this._gameInstallThread = new GLGameInstallThread( this, new GLHandler ()
                    {
                        @Override
                        public void handleMessage(Message msg)
                        {
                            super.handleMessage(msg);

                            // Only didAlreadyRunning is acted on; every other event is ignored.
                            GLGameInstallThread.kEvent event = GLGameInstallThread.kEvent.valueOf(msg.what);

                            switch ( event )
                            {
                                case didAlreadyRunning:
                                    // The field is read when the message arrives, so the task goes
                                    // to whichever worker the field holds at that time.
                                    GLGameInstallService.this._gameInstallThread.setCurrentTask(GLGameInstallThread.kTask.getGameInfo);
                                    break;
                                default:
                                    break;
                            }
                        }
                   } ) ;
                    this._gameInstallThread.setPriority(Thread.NORM_PRIORITY);
                    this._gameInstallThread.start();
                }
                else if ( action.equals( this.getString( R.string.gameInstallServiceAction_checkInstallEnvironment ) ) )
                {
                    if ( this._gameInstallThread != null )
                    {
                        // Forwarded only to an existing worker; without one the action is dropped.
                        this._gameInstallThread.setCurrentTask( GLGameInstallThread.kTask.checkInstallEnvironment );
                    }
                }
                else if ( action.equals( this.getString( R.string.gameInstallServiceAction_startInstallGame ) ) )
                {
                    if ( this._gameInstallThread != null )
                    {
                        // A paused worker is resumed rather than given a fresh install task; in
                        // any other state installGame is set as the current task.
                        if ( this._gameInstallThread.state() == GLGameInstallThread.kState.pausing )
                        {
                            this._gameInstallThread.resumeTask();
                        }
                        else
                        {
                            this._gameInstallThread.setCurrentTask( GLGameInstallThread.kTask.installGame );
                        }
                    }
                }
                else if ( action.equals( this.getString( R.string.gameInstallServiceAction_pauseInstallGame ) ) )
                {
                    if ( this._gameInstallThread != null )
                    {
                        this._gameInstallThread.pauseTask();
                    }
                }
                else if ( action.equals( this.getString( R.string.gameInstallServiceAction_reinstallGameAPK ) ) )
                {
                    if ( this._gameInstallThread != null )
                    {
                        this._gameInstallThread.setCurrentTask( GLGameInstallThread.kTask.reinstallGameAPK );
                    }
                }
            }
        }

        // If the process is killed, Android restarts the service and redelivers the intent, which
        // repeats its action.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returning null means clients cannot bind; control is only through start intents.
        return null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if ( this._gameInstallThread != null )
        {
            // The worker is asked to stop; the field is not cleared.
            this._gameInstallThread.stopTask();
        }
    }
}
