/*
 * Base for queued requests; subclasses call dequeue when their run finishes to free a slot.
 */
package com.renbero.risk.network;

public abstract class SimpleRequest implements Runnable {
    public void run() {
        
    }
    
    public void enqueue() {
        SimpleRequestManager.getInstance().push(this);
    }
    
    protected void dequeue() {
        SimpleRequestManager.getInstance().didComplete(this);
    }
}
