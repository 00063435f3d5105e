/*
 * Restlet application whose root restlet redirects to the admin/restDoc.jsp page under the base
 * URL of the channel's current servlet request.
 */
package com.daldator.jcms.rest.resources;

import com.daldator.jcms.Channel;
import com.daldator.util.ServletUtil;

import org.restlet.Application;
import org.restlet.Context;
import org.restlet.Redirector;
import org.restlet.Restlet;

/**
 * Application redirecting to the REST documentation page.
 */
public class DocRedirector extends Application {

    public DocRedirector(Context context) {
        super(context);
    }

    @Override
    public String getName() {
        return "Redirection application";
    }

    @Override
    public Restlet createRoot() {
        // The target URL is built when createRoot runs, from whichever servlet request the channel
        // holds at that moment.
        String restDocUrl = ServletUtil.getBaseUrl(Channel.getChannel().getCurrentServletRequest()) + "admin/restDoc.jsp";
        return new Redirector(getContext(), restDocUrl, 1);
    }

}
