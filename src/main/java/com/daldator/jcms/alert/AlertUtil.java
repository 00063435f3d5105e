/*
 * Static helpers that render data references and abstracts for alert messages. Each takes the
 * receiving member, so links, restricted labels and languages follow that member. The format
 * argument selects the output: "html" gives display links and any other value gives quoted plain
 * names. getCommonParamMap combines these into the author and data substitution entries, and
 * always adds the data URL and id when data is given. getHtmlAbstract and getHtmlDataList produce
 * HTML fragments for publication abstracts and data lists.
 */
package com.daldator.jcms.alert;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.i18n.I18nUtil;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.wiki.WikiRenderingHints;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.jcms.wysiwyg.WysiwygRenderer;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AlertUtil implements AlertConstants {

  /** Channel */
  final static Channel    channel         = Channel.getChannel();

  public static String getDataRepresentation(Data data, String format, Member member) {
    if ("html".equals(format)) {
      return getDataLink(data, member);
    } else {
      return getDataText(data, member);
    }
  }

  public static String getDataLink(Data data, Member member) {
    if (data == null) {
      return "";
    }
    // Data the member cannot read is replaced by a localized restricted label. A separate key is
    // used when the data is itself a Member, so neither its link nor its name appears.
    if (!data.canBeReadBy(member)) {
      String label = data instanceof Member ? "ui.com.lbl.restricted-mbr" : "ui.com.lbl.restricted-data";
      return JcmsUtil.glp(I18nUtil.getLanguageKey(member.getLocale()), label);
    }
    return data.getDisplayLink(member.getLocale(), Channel.getChannel().getUrl());
  }

  public static String getDataText(Data data, Member member) {
    if (data == null) {
      return "";
    }
    // The plain format wraps the name in double quotes, so a data item named Report gives
    // "Report".
    return "\"" + data.getDataName(member.getLanguage()) + "\"";
  }

  public static Map<String, String> getCommonParamMap(Member member, String format, Data data, Member author) {
    Map<String, String> params = new HashMap<String, String>();

    if (data != null) {
      // URL and id are added without the read check that getDataLink applies to the data entry
      // below.
      params.put("data.url", channel.getUrl() + data.getDisplayUrl(member.getLocale()));
      params.put("data.id", data.getId());
    }

    if ("html".equals(format)) {
      if (author != null) {
        params.put("author", AlertUtil.getDataLink(author, member));
      }

      if (data != null) {
        params.put("data", AlertUtil.getDataLink(data, member));
      }

    } else {
      if (author != null) {
        params.put("author", author.getFullName());
      }

      if (data != null) {
        params.put("data", AlertUtil.getDataText(data, member));
      }

    }
    return params;
  }

  public static String getHtmlAbstract(Publication data, Member member) {
    if (data == null) {
      return "";
    }

    String absRaw = data.getAbstract(member.getLanguage());

    if (Util.isEmpty(absRaw)) {
      return "";
    }

    // The abstract field definition of the data's class decides rendering. Wiki or wysiwyg fields
    // are converted to HTML, and any other field returns the raw abstract.
    TypeFieldEntry absField = channel.getTypeAbstractFieldEntry(data.getClass());

    if (absField != null && (absField.isFieldWiki() || absField.isWysiwyg())) {
      // Content recognized as JHTML goes through the wysiwyg renderer. Anything else is treated as
      // wiki markup, with links based on the channel URL.
      if (JHTMLUtils.isJHTML(absField, absRaw)) {
        return WysiwygRenderer.processWysiwyg(absRaw, member.getLocale());
      }

      // Else Wiki
      WikiRenderingHints options = new WikiRenderingHints();
      options.setBaseUrl(channel.getUrl());

      return WikiRenderer.wiki2html(absRaw, member.getLocale(), options);
    }

    return absRaw;
  }

  public static String getHtmlDataList(Collection<? extends Data> dataSet, Member member) {
    // An empty collection yields an empty string rather than an empty list element.
    if (Util.isEmpty(dataSet)) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<ul>");

    for (Data data : dataSet) {
      // Each item goes through getDataLink, so unreadable items show the restricted label and null
      // items give an empty list item.
      sb.append("<li>" + AlertUtil.getDataLink(data, member) + "</li>");
    }
    sb.append("</ul>");

    return sb.toString();
  }
}
