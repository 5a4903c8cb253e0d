// Plays the slideshow held in project_content.js: each page is
// [width, height, 'html', [[selector, rules], ...], 'sound', advance milliseconds or null].
var currentPage = 0, playing = true, advanceTimer = null, pageAudio = null, hideTimer = null;

function startSlideshow() {
	if (typeof backgroundSound != 'undefined' && backgroundSound != null) {
		var bg = new Audio(backgroundSound);
		bg.loop = true;
		bg.play();
	}
	if (typeof autohideControls != 'undefined' && autohideControls) {
		document.onmousemove = showControls;
		showControls();
	}
	window.onresize = function() { showPage(currentPage); };
	showPage(0);
}

function showControls() {
	var c = document.getElementById('controls');
	c.style.visibility = 'visible';
	if (hideTimer != null) window.clearTimeout(hideTimer);
	hideTimer = window.setTimeout(function() { c.style.visibility = 'hidden'; }, 3000);
}

function showPage(index) {
	if (pages.length == 0) return;
	currentPage = index;
	var p = pages[index];
	var style = document.getElementById('pageStyle');
	if (style == null) {
		style = document.createElement('style');
		style.id = 'pageStyle';
		document.getElementsByTagName('head')[0].appendChild(style);
	}
	var css = '';
	for (var i = 0; p[3] != null && i < p[3].length; i++) css += p[3][i][0] + ' {' + p[3][i][1] + '}\n';
	style.innerHTML = css;
	var pageDiv = document.getElementById('page');
	var w = p[0], h = p[1];
	if (typeof pageScaleStyle != 'undefined' && pageScaleStyle > 0 && w > 0 && h > 0) {
		var s = Math.min(window.innerWidth / w, window.innerHeight / h);
		w = Math.round(w * s);
		h = Math.round(h * s);
	}
	pageDiv.style.width = w + 'px';
	pageDiv.style.height = h + 'px';
	pageDiv.innerHTML = p[2];
	var canvas = document.getElementById('canvas');
	if (canvas != null) canvas.style.visibility = 'visible';
	if (pageAudio != null) pageAudio.pause();
	pageAudio = null;
	if (p[4]) {
		pageAudio = new Audio(p[4]);
		if (playing) pageAudio.play();
	}
	scheduleAdvance();
}

function scheduleAdvance() {
	if (advanceTimer != null) window.clearTimeout(advanceTimer);
	advanceTimer = null;
	var delay = pages[currentPage][5];
	if (playing && delay != null) advanceTimer = window.setTimeout(nextPage, delay);
}

function nextPage() {
	if (currentPage + 1 < pages.length) showPage(currentPage + 1);
	else if (projectLooping) showPage(0);
	else pause();
}

function previousPage() {
	if (currentPage > 0) showPage(currentPage - 1);
	else if (projectLooping) showPage(pages.length - 1);
}

function play() {
	playing = true;
	if (pageAudio != null) pageAudio.play();
	scheduleAdvance();
}

function pause() {
	playing = false;
	if (pageAudio != null) pageAudio.pause();
	if (advanceTimer != null) window.clearTimeout(advanceTimer);
	advanceTimer = null;
}
