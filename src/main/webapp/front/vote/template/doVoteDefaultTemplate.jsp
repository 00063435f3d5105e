<%--
  The rating of a publication (VoteTag, usage 0; property vote.template.default): the score and the
  number of votes of the publication of the request attribute "jcms.vote.pub", and the logged
  member's own vote.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.vote.*" %><%
  Publication votedPub = (Publication) request.getAttribute("jcms.vote.pub");
  if (votedPub == null) {
    return;
  }
  VoteManager voteManager = VoteManager.getInstance();
  Vote vote = loggedMember == null ? null : voteManager.getVote(votedPub, loggedMember);
%><span class="vote-score"><%= voteManager.getVoteScore(votedPub) %></span>
<span class="vote-count"><%= JcmsUtil.glp(userLang, "ui.vote.lbl.count", voteManager.getVoteCount(votedPub)) %></span>
<% if (vote != null) { %><span class="vote-mine"><%= JcmsUtil.glp(userLang, vote.isPositive() ? "ui.vote.lbl.voted-up" : "ui.vote.lbl.voted-down") %></span><% } %>
