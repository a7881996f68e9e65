package io.selvedex.sdk.network;

/**
 * These are integer codes for HttpRequest.method; setup always picks POST.
 */
public final class RequestMethod {
    /**
     * HTTP Post 방식입니다.
     */
    public static final int POST = 1;

    /**
     * HTTP GET 방식입니다.
     */
    public static final int GET = 2;


    private static final int[] values = {POST, GET};

    /**
     * 숨겨진 생성자
     */
    protected RequestMethod() {
    }
}
