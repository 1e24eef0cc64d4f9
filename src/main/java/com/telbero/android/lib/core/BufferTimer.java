/*
 * Countdown that, when it finishes, sends the request manager's command buffer as one request;
 * ticks are ignored. It reads and writes the manager's buffer fields directly, so it must share
 * the manager's package.
 */
package com.telbero.android.lib.core;

import android.os.CountDownTimer;

import com.telbero.android.lib.model.commands.server.SGCommandsJson;

/** Sends the command buffer as one batch when it runs out, and marks it pending. */
class BufferTimer extends CountDownTimer {

    private final CoreRequestManager manager;

    BufferTimer(CoreRequestManager manager, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.manager = manager;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        SGCommandsJson buffer = manager.commandBuffer;
        // A null or empty buffer, or one already waiting on an earlier batch, is left in place for
        // a later finish.
        if (buffer != null && !buffer.isEmpty() && !manager.bufferPending) {
            // Clearing the buffer and setting the pending flag before sending means commands added
            // meanwhile start a new buffer. A further finish also cannot send a second batch while
            // this one is out.
            manager.commandBuffer = null;
            manager.bufferPending = true;
            manager.handleRequest(buffer.getIdentifier(), buffer.getOnRequestFinishedListener(), buffer.getUrl(), buffer);
        }
    }
}
