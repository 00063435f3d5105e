<div class="footer"><%= channel.getName() %></div>
</body>
</html>
