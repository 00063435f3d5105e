package com.daldator.jcms.publicationfollower;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;

import java.util.Map;

public class PublicationFollowerController extends BasicDataController {

    /**
     * File revision
     */
    public static final String REVISION = "$Revision: 75708 $";
    
    /** {@inheritDoc} */
    @SuppressWarnings("rawtypes")
    @Override
    public void afterWrite(Data data, int op, Member member, Map context) {
        // Only operations other than a delete notify. The cast needs Publication data, which
        // holds because the manager registers this controller for Publication only.
        if (op == OP_DELETE) {
            // No need to send anything here
            return;
        }
        
        PublicationFollowerManager.getInstance().notifyFollowers((Publication) data, member, context);
    }

}
