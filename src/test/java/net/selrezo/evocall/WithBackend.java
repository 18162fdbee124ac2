package net.selrezo.evocall;

import org.junit.After;
import org.junit.Before;

/** Base of the tests that run the app against the backend stand-in: a fresh one for each test. */
abstract class WithBackend {

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    @After
    public void stopBackend() {
        TestBackend.stop();
    }
}
