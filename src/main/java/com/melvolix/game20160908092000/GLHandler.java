/*
 * Android Handler whose mode, fixed at construction, decides whether each message is queued for
 * handleMessage on its Looper or passed straight to didHandleDirectMessage on the sending thread.
 */
package com.melvolix.game20160908092000;

import android.os.Handler;
import android.os.Message;

public class GLHandler extends Handler
{
    protected boolean _useAsyncMode = true ;

    protected GLHandler ()
    {
        super ();
    }

    public GLHandler( boolean useAsyncMode )
    {
        super ();

        _useAsyncMode = useAsyncMode ;
    }

    public void sendMessageInAnyMode (Message msg) {
        if (this._useAsyncMode) {
            this.sendMessage(msg);
        } else {
            // Direct mode skips the queue and handleMessage, so a subclass must override this hook
            // to receive anything.
            this.didHandleDirectMessage(msg);
        }
    }

    public void didHandleDirectMessage (Message msg)
    {
    }
}
