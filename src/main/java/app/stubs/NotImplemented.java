/*
 * Calling fail always throws NullPointerException, because it calls a method on a null local.
 */
package app.stubs;

public class NotImplemented {
    public void fail() {
        //noinspection ConstantConditions
        NotImplemented obj = null;
        obj.fail();
    }
}
