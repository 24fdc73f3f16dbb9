<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>OSF 服务信息</title>
</head>
<body>
<p><a href="${pageContext.request.contextPath}/osf">服务树</a></p>
<h1 id="title"></h1>
<p>
	<button type="button" onclick="setEnabled(true)">启用</button>
	<button type="button" onclick="setEnabled(false)">禁用</button>
	<button type="button" onclick="reload()">重载服务</button>
	<span id="message"></span>
</p>
<h2>属性</h2>
<table id="attributes" border="1"></table>
<h2>报文</h2>
<div id="parts"></div>
<script>
var base = '${pageContext.request.contextPath}/osfmanagement?action=';
var code = new URLSearchParams(location.search).get('serviceCode') || '';
function call(query) {
	return fetch(base + query, {method: 'POST'}).then(function (r) { return r.text(); }).then(JSON.parse);
}
function fields(part) {
	var ul = document.createElement('ul');
	(part.fields || []).forEach(function (f) {
		var li = document.createElement('li');
		li.textContent = f.name + ' : ' + f.type + (f.label ? ' (' + f.label + ')' : '');
		li.appendChild(fields(f));
		ul.appendChild(li);
	});
	return ul;
}
function load() {
	document.getElementById('title').textContent = code;
	call('servicemetaattr&codeOrName=' + encodeURIComponent(code)).then(function (attrs) {
		var table = document.getElementById('attributes');
		table.textContent = '';
		Object.keys(attrs).forEach(function (k) {
			var row = table.insertRow();
			row.insertCell().textContent = k;
			row.insertCell().textContent = attrs[k];
		});
	});
	call('servicemetapart&codeOrName=' + encodeURIComponent(code)).then(function (parts) {
		var div = document.getElementById('parts');
		div.textContent = '';
		['sysHead', 'appHead', 'reqBody', 'resBody'].forEach(function (p) {
			var h = document.createElement('h3');
			h.textContent = p;
			div.appendChild(h);
			div.appendChild(fields(parts[p] || {}));
		});
	});
}
function show(r) {
	document.getElementById('message').textContent = r.message;
	load();
}
function setEnabled(enabled) {
	call('setserviceenabled&serviceCode=' + encodeURIComponent(code) + '&enabled=' + enabled).then(show);
}
function reload() {
	call('reload').then(show);
}
load();
</script>
</body>
</html>
