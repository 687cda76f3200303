/*
 * Outcome type with two subclasses, Success wrapping data of type T and Error wrapping an
 * Exception. The private constructor means only these nested classes can extend it, so callers
 * test with instanceof.
 */
package com.solrivex.finder.data;

/**
 * 登录结果：成功时带用户数据，失败时带异常
 */
public class Result<T> {

    private Result() {
    }

    public final static class Success<T> extends Result<T> {
        private T data;

        public Success(T data) {
            this.data = data;
        }

        public T getData() {
            return this.data;
        }
    }

    public final static class Error extends Result {
        private Exception error;

        public Error(Exception error) {
            this.error = error;
        }

        public Exception getError() {
            return this.error;
        }
    }
}
