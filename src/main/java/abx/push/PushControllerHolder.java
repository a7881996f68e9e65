/*
 * Holds the shared PushController, built when INSTANCE is first read.
 */
package abx.push;

class PushControllerHolder {
    static final PushController INSTANCE = new PushController();

    private PushControllerHolder() {

    }
}
