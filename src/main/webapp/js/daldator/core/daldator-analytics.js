/* The charts of the flot_chart and flot_pie_chart tags (AbstractFlotChart), drawn with Flot
   (js/lib/flot): the options under those of the tag, the legend outside the chart (in
   #chart_legend<name>, of which a clickable one shows or hides each series) and the tooltip of the
   point under the mouse (in #tooltip<name>; options.tooltipFormatter(item) may give its text). */
!function ($) {
  $.daldator = $.daldator || {};
  $.daldator.analytics = {
    /* The series of a flot_chart are [time in milliseconds, value] pairs. */
    default_options: {
      xaxis: { mode: "time" },
      grid: { hoverable: true }
    },

    /* A function that draws the chart with its legend in #chart_legend<suffix>. */
    addLegend: function (chart) {
      var options = $.extend(true, {}, chart.options, { legend: { show: true, container: $("#chart_legend" + chart.suffix) } });
      return function () {
        $.plot($("#chart" + chart.suffix), chart.datasets, options);
        $.daldator.analytics.addPlotHover(chart.suffix, options.tooltipFormatter);
      };
    },

    /* A function that draws the chart with the series checked in its legend, a box for each series
       in #chart_legend<suffix>: a change draws it again. */
    addClickableLegend: function (chart) {
      var legend = $("#chart_legend" + chart.suffix).empty();
      var options = $.extend(true, {}, chart.options, { legend: { show: false } });
      var draw = function () {
        var shown = $.grep(chart.datasets, function (series, i) {
          return legend.find("input").eq(i).prop("checked");
        });
        $.plot($("#chart" + chart.suffix), shown, options);
        $.daldator.analytics.addPlotHover(chart.suffix, options.tooltipFormatter);
      };
      $.each(chart.datasets, function (i, series) {
        $("<label>").append($("<input type='checkbox' checked>").on("change", draw), " ", document.createTextNode(series.label)).appendTo(legend);
      });
      return draw;
    },

    /* Shows in #tooltip<name> the series and value (the share of a pie) under the mouse. */
    addPlotHover: function (name, tooltipFormatter) {
      var tooltip = $("#tooltip" + name);
      $("#chart" + name).off("plothover").on("plothover", function (event, pos, item) {
        if (!item) {
          tooltip.text("");
        } else if (tooltipFormatter) {
          tooltip.text(tooltipFormatter(item));
        } else {
          tooltip.text(item.series.label + ": " + (item.series.percent != null ? Math.round(item.series.percent) + " %" : item.datapoint[1]));
        }
      });
    }
  };
}(window.jQuery);
