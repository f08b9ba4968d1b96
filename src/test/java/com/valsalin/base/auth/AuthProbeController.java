package com.valsalin.base.auth;

import com.valsalin.framework.auth.GateWayWebAuthService;
import com.valsalin.framework.auth.model.LoginUserInfo;
import jakarta.servlet.http.HttpServletRequest;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** A host endpoint that shows the login user as the servlet form and the filter form see it. */
@RestController
public class AuthProbeController {

    @Autowired
    GateWayWebAuthService gateWayWebAuthService;

    @GetMapping("/base-test/auth/who")
    public String who(HttpServletRequest request) {
        LoginUserInfo servletForm = gateWayWebAuthService.getCurrentLoginUserInfo();
        LoginUserInfo filterForm = gateWayWebAuthService.getCurrentLoginUserInfo(request);
        return (servletForm == null ? "none" : servletForm.getUserName() + "/" + servletForm.getUserId())
                + "|" + (filterForm == null ? "none" : filterForm.getUserName());
    }
}
