/*
 * Renders a query input for editorUI 21 as a link field holding the stored query string, followed
 * by an icon whose click runs JCMS.form.Widget.openQueryChooser; any other mode returns an empty
 * string. When the stored query is not empty, a QueryHandler built from it and the current request
 * supplies the description used as the link label. The component count is fixed at 2, which sets
 * how an index maps to a value.
 */
package com.daldator.jcms.widget;

import com.daldator.jcms.handler.QueryHandler;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.Util;

/**
 * A widget to input a query, with a query chooser.
 */
public class QueryWidget extends AbstractWidget implements DaldatorConstants {

  /**
   * @daldator.svn <code>$Revision: 27753 $</code>
   */
  public static final String REVISION = "$Revision: 27753 $";

  @Override
  public String getWidgetEditor(final int index, String lang, String service) {

    StringBuffer buf = new StringBuffer(1024);

    // With two components per value, index 5 gives c = 2.
    int c = index / getComponentCount();

    switch (editorUI) {
      case 21:

        String query = getValue(c, "");
        String label = "";
        // An empty query skips QueryHandler entirely and keeps an empty label.
        if (Util.notEmpty(query)){
          QueryHandler qHandler = new QueryHandler(query, context.getRequest());
          label = qHandler.getDescription();
        }
        final WidgetManager widgetMgr = WidgetManager.getInstance();
        buf.append(widgetMgr.getLinkField(widgetName,
                                       query,
                                       label,
                                       null,
                                       disabled,
                                       service,
                                       50, 0,
                                       tabIndex + index,
                                       getCustomAttributes(),
                                       lang));
        
        // The chooser icon goes right after the link field, separated by a non-breaking space.
        final String chooser = "&nbsp;" + WidgetManager.getInstance()
                                                       .getIcon("images/daldator/icons/portal/interfaces/PortalQuery.gif", 
                                                                getMessage("ui.com.alt.query-chooser"),
                                                                null, 
                                                                "action chooser", 
                                                                "cursor: pointer;",
                                                                "return JCMS.form.Widget.openQueryChooser(this);",
                                                                null);
        buf.append(chooser);
        
        break;
    }

    return buf.toString() ;
  }

  @Override
  public int getComponentCount() {
    // Constant regardless of mode; getWidgetEditor divides by it to find the value slot.
    return 2;
  }
}
