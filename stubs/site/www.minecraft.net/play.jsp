<param name="username" value="alice">
<param name="sessionid" value="5e55">
