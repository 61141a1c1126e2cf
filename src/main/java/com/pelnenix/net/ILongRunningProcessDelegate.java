package com.pelnenix.net;

/**
 * Hears how a long piece of work (a download, an unpacking) goes.
 */
public interface ILongRunningProcessDelegate {

    void processDidUpdateToPercentComplete(int percent);

    void processDidError(String output, Exception exception);

    /**
     * The type of parameters depends on the work reported.
     */
    void processDidComplete(Object parameters);
}
