<%--
  The votes on a publication (VoteTag, usage 1; property vote.template.votelist): the members who
  voted for and against the publication of the request attribute "jcms.vote.pub", unless the votes
  are anonymous.
--%><%@ include file="/jcore/doInitPage.jsp" %><%@ page import="com.daldator.jcms.vote.*" %><%
  Publication votedPub = (Publication) request.getAttribute("jcms.vote.pub");
  VoteManager voteManager = VoteManager.getInstance();
  if (votedPub == null || voteManager.isVoteAnonymized()) {
    return;
  }
  for (boolean positive : new boolean[] { true, false }) {
%><p><%= JcmsUtil.glp(userLang, positive ? "ui.vote.lbl.voted-up" : "ui.vote.lbl.voted-down") %>:
<% for (Member voter : voteManager.getPublicationVoteMemberSet(votedPub, positive)) { %><span class="vote-member"><%= HttpUtil.encodeForHTML(voter.getFullName()) %></span> <% } %></p>
<% } %>
