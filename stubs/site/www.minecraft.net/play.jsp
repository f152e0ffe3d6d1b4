<!-- Stand-in page of the site, served by stubs/start -->
<param name="username" value="alice">
<param name="sessionid" value="5e55">
