/*
 * Test endpoint that resolves the login user twice: through the no-argument lookup, and through
 * the lookup given Tomcat's RequestFacade taken from the incoming request. It returns
 * "userName/userId|userName", with "none" for a side that finds nobody.
 */
package com.valsalin.base.auth;

import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.model.LoginUserInfo;
import jakarta.servlet.http.HttpServletRequest;
import org.apache.catalina.connector.RequestFacade;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.WebUtils;

/** A host endpoint that shows the login user as the servlet form and the filter form (on Tomcat's own request) see it. */
@RestController
public class AuthProbeController {

    @Autowired
    GateWayWebAuthService gateWayWebAuthService;

    @GetMapping("/base-test/auth/who")
    public String who(HttpServletRequest request) {
        LoginUserInfo servletForm = gateWayWebAuthService.getCurrentLoginUserInfo();
        // WebUtils.getNativeRequest unwraps request wrappers until it reaches one of the given
        // type, and returns null if there is none.
        LoginUserInfo filterForm = gateWayWebAuthService.getCurrentLoginUserInfo(WebUtils.getNativeRequest(request, RequestFacade.class));
        return (servletForm == null ? "none" : servletForm.getUserName() + "/" + servletForm.getUserId())
                + "|" + (filterForm == null ? "none" : filterForm.getUserName());
    }
}
