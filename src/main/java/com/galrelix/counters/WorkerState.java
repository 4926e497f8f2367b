/*
 * The lifecycle states of SocketWorker: STOPPED before and after a run, RUNNING inside the loop,
 * and STOPPING from a stop call until the loop exits.
 */
package com.galrelix.counters;

public enum WorkerState{
    STOPPED,
    RUNNING,
    STOPPING
};
