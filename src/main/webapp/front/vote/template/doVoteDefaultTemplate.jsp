<%--
  The rating of a publication (VoteTag, usage 0; property vote.template.default): the score and the
  number of votes of the publication of the request attribute "jcms.vote.pub", and the logged
  member's own vote; a member who can vote (VoteManager.canVote) votes for or against it or
  cancels the vote: the form posts voteOp (up, down, cancel) and votePubId to the display of the
  publication, where this template performs it (VoteManager.performVote, cancelVote) before the
  score is shown, once the CSRF token of the session checks.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.vote.*" %><%
  Publication votedPub = (Publication) request.getAttribute("jcms.vote.pub");
  if (votedPub == null) {
    return;
  }
  VoteManager voteManager = VoteManager.getInstance();
  String voteOp = request.getParameter("voteOp");
  if ("POST".equals(request.getMethod()) && voteOp != null && votedPub.getId().equals(request.getParameter("votePubId")) && HttpUtil.checkCSRF(request)) {
    if ("cancel".equals(voteOp)) {
      voteManager.cancelVote(votedPub, loggedMember);
    } else {
      voteManager.performVote(votedPub, loggedMember, "up".equals(voteOp));
    }
  }
  Vote vote = loggedMember == null ? null : voteManager.getVote(votedPub, loggedMember);
%><span class="vote-score"><%= voteManager.getVoteScore(votedPub) %></span>
<span class="vote-count"><%= JcmsUtil.glp(userLang, "ui.vote.lbl.count", voteManager.getVoteCount(votedPub)) %></span>
<% if (vote != null) { %><span class="vote-mine"><%= JcmsUtil.glp(userLang, vote.isPositive() ? "ui.vote.lbl.voted-up" : "ui.vote.lbl.voted-down") %></span><% } %>
<% if (voteManager.canVote(votedPub, loggedMember)) { %>
<form method="post" action="<%= HttpUtil.encodeForHTMLAttribute(votedPub.getDisplayUrl(userLocale)) %>" class="vote-form">
  <input type="hidden" name="csrftoken" value="<%= csrfToken %>">
  <input type="hidden" name="votePubId" value="<%= votedPub.getId() %>">
  <button type="submit" name="voteOp" value="up"><%= JcmsUtil.glp(userLang, "ui.vote.btn.up") %></button>
  <button type="submit" name="voteOp" value="down"><%= JcmsUtil.glp(userLang, "ui.vote.btn.down") %></button>
  <% if (vote != null) { %><button type="submit" name="voteOp" value="cancel"><%= JcmsUtil.glp(userLang, "ui.vote.btn.cancel") %></button><% } %>
</form>
<% } %>
