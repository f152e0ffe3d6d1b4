<!-- Stand-in page of the site, served by stubs/start -->
<html><body>
<a href="play.jsp?server=3f6a"><b>Builders &lt;24/7&gt;</b></a> 5 players
<a href="play.jsp?server=9c1d"><b>Freebuild</b></a> 12 players
</body></html>
