package com.lanrevan.pay;

import java.io.Serializable;

/**
 * Pay callback: onPrepared is called by pay module before pay, and the
 * onFinished method is called by pay module after pay.
 *
 */
public abstract class IPayCallback implements Serializable {
    /**
     * The UID is fixed so serialized callbacks stay readable after this class changes. Subclass
     * fields must be serializable too.
     */
    public static final long serialVersionUID = -5761748248140226646L;

    /**
     * Call before pay.
     *
     * @return the pay request id
     */
    public abstract String onPrepared();

    /**
     * Called after pay finished.
     *
     * @param message
     *            include result code and other information.
     */
    public abstract void onFinished(BlueMessage message);
}
