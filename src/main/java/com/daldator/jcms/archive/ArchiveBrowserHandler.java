/*
 * Handles actions from the archive browser form. Setters collect the selected archives (only those
 * the logged member can read), the operation flags and the target workspace. processAction then
 * adjusts the workspace filter and runs delete or workspace migration. Each operation skips
 * archives the member lacks rights on, sets one warning if any were skipped, and redirects to the
 * archive browser page.
 */
package com.daldator.jcms.archive;

import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.TreeSet;

public class ArchiveBrowserHandler extends ArchiveQueryHandler {

    public static final String REVISION = "$Revision: 130916 $";

    protected boolean workspaceFilter = true;

    private boolean allWorkspaceFilter = false;

    protected String opDelete = null;

    protected String opMigrateWS = null;

    protected TreeSet<ArchivedPublication> pubSet = new TreeSet<>();

    /* migrate operation */
    protected Workspace newWS = null;

    // Common part for all operations
    @Override
    public boolean processAction() throws IOException {
        // if no workspace filter, reset workspace to null value else set it again
        if (getWorkspace() == null && !allWorkspaceFilter) {
            setWorkspace((Workspace) null);
        } else if (!allWorkspaceFilter) {
            setWorkspace(getWorkspace());
        }// else all workspace filter is set do not reload
        // Archive Management
        if (validateDelete()) {
            return performDelete();
        }
        // Migration is tried only when delete did not validate, so a request that sets both flags
        // only deletes.
        if (validateMigrateWS()) {
            return performMigrateWS();
        }
        // False when neither operation validated; a failed validation may already have set a
        // warning message.
        return false;
    }

    boolean validateCommon() {
        // An empty selection, for example when setIds got null or no ids, blocks every operation.
        if (pubSet.size() == 0) {
            setWarningMsg(glp("msg.archive-browser.empty-selection"));
            return false;
        }
        return true;
    }

    // Delete for one or many publication
    boolean validateDelete() {
        if (Util.isEmpty(opDelete)) {
            return false;
        }
        if (!validateCommon()) {
            return false;
        }
        return true;
    }

    boolean performDelete() throws IOException {
        boolean permProb = false;
        for (ArchivedPublication archivedPublication : pubSet) {
            // A refused archive does not stop the loop: the others are still deleted, and a single
            // warning covers all refusals.
            if (!archivedPublication.canBeDeletedBy(getLoggedMember())) {
                permProb = true;
                continue;
            }
            archivedPublication.delete();
        }
        if (permProb) {
            setWarningMsg(glp("msg.archive-browser.pb-delete"));
        }
        // The redirect happens even when nothing was deleted, so the method always returns true
        // once it is called.
        sendRedirect("work/archiveBrowser.jsp", true);
        return true;
    }

    // migrate WS operation
    boolean validateMigrateWS() {
        if (Util.isEmpty(opMigrateWS)) {
            return false;
        }
        if (!validateCommon()) {
            return false;
        }
        // A missing target workspace blocks migration with its own warning.
        if (newWS == null) {
            setWarningMsg(glp("msg.archive-browser.bad-workspace"));
            return false;
        }

        return true;
    }

    boolean performMigrateWS() throws IOException {
        boolean permProb = false;
        for (ArchivedPublication archivedPublication : pubSet) {
            // Archives already in the target workspace are skipped and not counted as permission
            // problems.
            if (archivedPublication.getWorkspace() == newWS) {
                // Nothing to do
                continue;
            }
            // Manage permission
            if (!(archivedPublication.canBeUpdatedBy(getLoggedMember()) && (getLoggedMember().isAdmin(newWS) || getLoggedMember()
                    .belongsToWorkspace(newWS)))) {
                // Moving an archive needs update rights on it, plus admin rights on the target
                // workspace or membership in it.
                permProb = true;
                continue;
            }
            // Change Archived Pub workspace
            archivedPublication.setWorkspace(newWS);
            archivedPublication.save();
        }
        if (permProb) {
            setWarningMsg(glp("msg.archive-browser.pb-migrate"));
        }
        sendRedirect("work/archiveBrowser.jsp", true);
        return true;
    }

    public void setOpDelete(String opDelete) {
        this.opDelete = opDelete;
    }

    public void setOpMigrateWS(String opMigrateWS) {
        this.opMigrateWS = opMigrateWS;
    }

    public void setNewWSId(String newWSId) {
        this.newWS = channel.getWorkspace(newWSId);
    }

    public void setIds(String[] ids) {
        // Repeated calls add to the selection rather than replace it.
        if (ids == null || ids.length == 0)
            return;
        this.pubSet.addAll(ArchiveManager.getArchiveSet(loggedMember, ids));
    }

    public void setWorkspaceFilter(boolean workspaceFilter) {
        this.workspaceFilter = workspaceFilter;
        // Turning the filter off clears the workspace; turning it on leaves the current workspace
        // as it is.
        if (this.workspaceFilter == false) {
            setWorkspace((Workspace) null);
        }
    }

    public boolean isAllWorkspaceFilter() {
        return allWorkspaceFilter;
    }

    public void setAllWorkspaceFilter(boolean allWorkspaceFilter) {
        this.allWorkspaceFilter = allWorkspaceFilter;
    }

}
