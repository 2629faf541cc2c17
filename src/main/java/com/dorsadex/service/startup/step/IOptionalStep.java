/*
 * Contract for a startup step, with execute, start and finish callbacks.
 */
package com.dorsadex.service.startup.step;

public interface IOptionalStep {

    void execute();

    void start();

    void finish();
}
