<%--
  The messages of the request and of the session (handlers' addMsg, and the successMsg, infoMsg,
  warningMsg and errorMsg attributes), each shown once. Included by doHeader.jsp and
  doEmptyHeader.jsp, after the page start.
--%><%
{
  List<JcmsMessage> msgs = new ArrayList<JcmsMessage>();
  for (List<JcmsMessage> list : Arrays.asList(JcmsContext.getMsgList(request), JcmsContext.getMsgSessionList(request))) {
    if (list != null) {
      msgs.addAll(list);
    }
  }
  String[] attrs = { "successMsg", "infoMsg", "warningMsg", "errorMsg" };
  JcmsMessage.Level[] levels = { JcmsMessage.Level.SUCCESS, JcmsMessage.Level.INFO, JcmsMessage.Level.WARN, JcmsMessage.Level.ERROR };
  for (int i = 0; i < attrs.length; i++) {
    for (Object text : new Object[] { request.getAttribute(attrs[i]), session.getAttribute(attrs[i]) }) {
      if (text instanceof String && Util.notEmpty((String) text)) {
        msgs.add(new JcmsMessage(levels[i], (String) text));
      }
    }
    request.removeAttribute(attrs[i]);
    session.removeAttribute(attrs[i]);
  }
  JcmsContext.removeMessage(request, msgs);
  for (JcmsMessage msg : msgs) {
%><div class="msg msg-<%= msg.getLevel().toString().toLowerCase() %>"><%= msg.getMessage() %></div>
<%
  }
}
%>
