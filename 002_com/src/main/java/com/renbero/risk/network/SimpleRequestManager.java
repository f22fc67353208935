/*
 * Keeps one shared queue of requests and starts them in first-in order, each on a new thread. push
 * adds a request and starts one from the queue only while fewer than MAX_SIMULTANEOUS_REQUESTS are
 * active. didComplete removes a finished request and starts the next waiting one.
 */
package com.renbero.risk.network;

import java.util.ArrayList;
import java.util.List;

public class SimpleRequestManager {
    private static final String TAG = "SimpleRequestManager";
    private static SimpleRequestManager instance;
    private List<SimpleRequest> active = new ArrayList<SimpleRequest>();
    private List<SimpleRequest> queue = new ArrayList<SimpleRequest>();
    
    public static final int MAX_SIMULTANEOUS_REQUESTS = 3;
    
    private SimpleRequestManager() {
    }
    
    public static SimpleRequestManager getInstance() {
        if(instance == null) {
            instance = new SimpleRequestManager();
        }
        
        return instance;
    }
    
    public synchronized void push(SimpleRequest request) {
        queue.add(request);
        if(active.size() < MAX_SIMULTANEOUS_REQUESTS) {
            startNext();
        }
    }
    
    public synchronized void didComplete(SimpleRequest request) {
        active.remove(request);
        startNext();
    }
    
    /**
     * Callers hold the manager lock, so moving a request from queue to active happens as one step.
     */
    private void startNext() {
        if(queue.isEmpty() == false) {
            SimpleRequest request = queue.get(0);
            queue.remove(0);
            active.add(request);
            Thread t = new Thread(request);
            t.start();
        }
    }
}
