<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>OSF 服务管理</title>
</head>
<body>
<h1>服务树</h1>
<form id="search">
	<input id="queryStr" placeholder="服务代码、名称或标签">
	<button type="submit">查询</button>
	<button type="button" id="reload">重载服务</button>
	<span id="message"></span>
</form>
<div id="tree"></div>
<script>
var base = '${pageContext.request.contextPath}/osfmanagement?action=';
function call(query) {
	return fetch(base + query, {method: 'POST'}).then(function (r) { return r.text(); }).then(JSON.parse);
}
function render(nodes) {
	var ul = document.createElement('ul');
	nodes.forEach(function (node) {
		var li = document.createElement('li');
		if (node.data) {
			var a = document.createElement('a');
			a.href = '${pageContext.request.contextPath}' + node.data.url;
			a.textContent = node.label;
			li.appendChild(a);
			li.appendChild(document.createTextNode(' ' + node.data.code));
		} else {
			li.textContent = node.label;
			li.appendChild(render(node.children || []));
		}
		ul.appendChild(li);
	});
	return ul;
}
function load() {
	call('servicetree&queryStr=' + encodeURIComponent(document.getElementById('queryStr').value)).then(function (nodes) {
		var tree = document.getElementById('tree');
		tree.textContent = '';
		tree.appendChild(render(nodes));
	});
}
document.getElementById('search').onsubmit = function (e) { e.preventDefault(); load(); };
document.getElementById('reload').onclick = function () {
	call('reload').then(function (r) { document.getElementById('message').textContent = r.message; load(); });
};
load();
</script>
</body>
</html>
