// Stand-in for the host platform's type: the result of a service call, with its data.
package kd.bos.entity.api;

public class ApiResult {
    private final Object data;

    public ApiResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
