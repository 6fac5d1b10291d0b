/*
 * Checks how ExceptionWrapper turns a Throwable into a PpBaseException: either a code picked by
 * the exact class, or a subclass chosen by class name.
 */
package jp.evvetro.android.error.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExceptionWrapperTest {

    @Test
    public void wrapCodesByExactClass() {
        assertEquals(7400, ExceptionWrapper.wrap(new SocketTimeoutException("slow")).errorCode);
        assertEquals(7901, ExceptionWrapper.wrap(new RuntimeException("x")).errorCode);
        // A subclass of a listed class is not matched: it gets the generic code
        PpBaseException e = ExceptionWrapper.wrap(new IllegalStateException());
        assertEquals(7902, e.errorCode);
        // Without a message the wrapper fills in this fixed text and records the original class
        // name in errorName.
        assertEquals("Error Message is Null or Empty.", e.getMessage());
        assertEquals(IllegalStateException.class.getName(), e.errorName);
        // A null throwable also gets the generic code 7902 instead of failing.
        assertEquals(7902, ExceptionWrapper.wrap(null).errorCode);
    }

    @Test
    public void wrapWithNameChoosesSubclass() {
        Exception cause = new FileNotFoundException("gone");
        // The given name picks which PpBaseException subclass is built.
        assertTrue(ExceptionWrapper.wrap(cause, SdkInputException.class.getName()) instanceof SdkInputException);
        assertTrue(ExceptionWrapper.wrap(cause, ServerApiException.class.getName()) instanceof ServerApiException);
        // An unknown class name still wraps, with the generic code and the original cause kept.
        PpBaseException other = ExceptionWrapper.wrap(cause, "some.Other");
        assertEquals(7902, other.errorCode);
        assertSame(cause, other.getCause());
        // An empty name falls back to classification by class
        assertEquals(ExceptionWrapper.wrap(cause).errorCode, ExceptionWrapper.wrap(cause, "").errorCode);
    }
}
