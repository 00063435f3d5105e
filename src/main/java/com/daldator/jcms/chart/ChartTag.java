package com.daldator.jcms.chart;

import com.daldator.jcms.Channel;
import com.daldator.jcms.taglib.IncludeTag;
import com.daldator.util.Util;

import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * ChartTag is a tag to display a Chart.js graph/diagram on a JSP page.
 * <p>
 * Any Chart.js options can be edit on <code>*_DefaultOption.json</code> files.
 * </p>
 * <p>
 * Value of the <code>daldator.chart.render.*</code> property must target an
 * existing <code>*_Render.jsp</code> file, otherwise, the value of the
 * <code>daldator.chart.render._default</code> property will be use as a fallback.
 * </p>
 *
 * <pre class="jive-example-group">
 * &lt;daldator:chart ../&gt;
 * </pre>
 *
 * @jcmsTagType chart
 */
public class ChartTag extends IncludeTag {

  public static String CHART_RENDER_PREFIX_PROP = "daldator.chart.render.";

  public static final String REVISION = "$Revision: 75168 $";

  private static Channel channel = Channel.getChannel();

  private static final long serialVersionUID = 1L;

  @Override
  public void clean() {
    super.clean();
    // Resets the chart and css so a reused tag instance does not render the previous chart.
    this.css = null;
    this.chart = null;
  }

  @Override
  public void setContext(Map<String, Object> context, String uri) {
    super.setContext(context, uri);

    context.put("css", this.css);
    context.put("chart", this.chart);
    context.put("id", this.getId());
  }

  @Override
  public int doStartTag() throws JspException {
    if (this.chart == null) {
      // Without a chart nothing is rendered and the body is skipped.
      return SKIP_BODY;
    }

    // Resolve JSP resource if null
    if (getResource() == null) {
      // An explicitly set resource takes precedence over the one derived from the chart class.
      setResource(resolveResource(chart));
    }

    return super.doStartTag();
  }

  /**
   * Resolve resource according to chart class name and the
   * 'daldator.chart.render.*' property <br/>
   * If property associated to the chart class name is not found, the resource
   * will be resolve according to 'daldator.chart.render._default' property
   *
   * @param chart the chart to render
   * @return property name
   */
  private String resolveResource(AbstractChart chart) {
    // For Chart the key is daldator.chart.render.Chart. It is returned as the resource only when
    // jcms.resource.include.daldator.chart.render.Chart is non-empty. Classes with the same simple
    // name share a key.
    String property = CHART_RENDER_PREFIX_PROP + chart.getClass().getSimpleName();
    if (Util.notEmpty(Channel.getChannel().getProperty("jcms.resource.include." + property,""))) {
      return property;
    }
    // The fallback returns the value of the _default property, not a property name.
    return Channel.getChannel().getProperty(CHART_RENDER_PREFIX_PROP + "_default");
  }

  private AbstractChart chart;

  public AbstractChart getChart() {
    return chart;
  }

  public void setChart(AbstractChart chart) {
    this.chart = chart;
  }

  private String css;

  public String getCss() {
    return this.css;
  }

  public void setCss(String css) {
    this.css = css;
  }


}
