/*
 * Base interceptor that passes each of the three callbacks to a subclass hook only when the
 * handler is a HandlerMethod. Any other handler is let through by preHandle and ignored by the
 * post and completion callbacks. Subclasses therefore implement only controller-method logic.
 */
package com.valsalin.framework.web.parameter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 只处理HandlerMethod的拦截器
 */
public abstract class AbsWebHandlerMethodInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        if (handler instanceof HandlerMethod) {
            // The hook's result decides whether the request goes on; false stops it before the
            // handler runs.
            return preHandleByHandlerMethod(request, response, handler);
        }
        // A handler that is not a HandlerMethod always continues.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception {
        if (handler instanceof HandlerMethod) {
            postHandleByHandlerMethod(request, response, handler, modelAndView);
        }
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception {
        if (handler instanceof HandlerMethod) {
            afterCompletionByHandlerMethod(request, response, handler, ex);
        }
    }

    /**
     * The handler arrives typed as Object, though this hook is only reached with a HandlerMethod,
     * so subclasses must cast it themselves.
     */
    public abstract boolean preHandleByHandlerMethod(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception;

    public abstract void postHandleByHandlerMethod(HttpServletRequest request, HttpServletResponse response, Object handler, ModelAndView modelAndView) throws Exception;

    public abstract void afterCompletionByHandlerMethod(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) throws Exception;
}
