package com.daldator.jcms;

import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.util.Util;

import java.util.Iterator;
import java.util.Set;

public class FileDocumentReferrerRightPolicyFilter extends BasicRightPolicyFilter {

    @Override
    public boolean canBeReadBy(boolean currentValue, Publication data, Member mb, boolean strict) {
        if (!(data instanceof FileDocument)) {
            return currentValue;
        }
        FileDocument fd = (FileDocument) data;

        // Si les droits de lectures sont positionnes, on utilise le droit par defaut
        if (fd.hasAnyReadRights()) {
            return currentValue;
        }
        // Si un autre workflow que le workflow 'basic' est accroche, on ne surcharge pas les droits
        Workflow defaultWF = FileDocument.getDefaultWorkflow();
        if (defaultWF != null && !defaultWF.equals(fd.getWorkflow())) {
            return currentValue;
        }
        // Si le fichier est lie a une publication, force l'acces au fichier si l'utilisateur a les droits en lecture sur une
        // des publication liee au fichier
        Set linkedPublis = fd.getLinkIndexedDataSet(Publication.class);
        if (Util.isEmpty(linkedPublis)) {
            return currentValue;
        }
        for (Iterator iter = linkedPublis.iterator(); iter.hasNext();) {
            Publication publication = (Publication) iter.next();
            if (publication.canBeReadBy(mb, strict)) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Deprecated
    public boolean canBeReadBy(boolean currentValue, Publication data, Group group) {
        if (!(data instanceof FileDocument)) {
            return currentValue;
        }
        FileDocument fd = (FileDocument) data;
        // Si un autre workflow que le workflow 'basic' est accroche, on ne surcharge pas les droits
        Workflow defaultWF = FileDocument.getDefaultWorkflow();
        if (defaultWF != null && !defaultWF.equals(fd.getWorkflow())) {
            return currentValue;
        }
        // Si les droits de lectures sont positionnes, on utilise le droit par defaut
        if (fd.hasAnyReadRights()) {
            return currentValue;
        }
        // Si le fichier est lie a une publication, force l'acces au fichier si le groupe a les droits en lecture sur une
        // des publication liee au fichier
        Set linkedPublis = fd.getLinkIndexedDataSet(Publication.class);
        if (Util.isEmpty(linkedPublis)) {
            return currentValue;
        }
        for (Iterator iter = linkedPublis.iterator(); iter.hasNext();) {
            Publication publication = (Publication) iter.next();
            if (publication.canBeReadBy(group)) {
              return true;
            }
        }
        return false;
    }

}
