package com.DorteNex.cloud;

/**
 * Sync client used when the cloud is off (Flags.firstRun false at start). Journals then stay
 * local and GoodsList moves them to Processed itself, so there is nothing to send or wait for.
 */
class LocalSpooler extends Spooler {
    @Override
    void open() {
    }

    @Override
    void process() {
    }

    @Override
    void flush() {
    }

    @Override
    void pause() {
    }

    @Override
    void cancel() {
    }

    @Override
    void close() {
    }
}
