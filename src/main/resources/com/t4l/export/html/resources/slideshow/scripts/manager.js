// Plays the flattened slideshow held in project_content.js: each page is
// ['image', 'sound', advance milliseconds or null], shown one image at a time.
var currentPage = 0, playing = true, advanceTimer = null, pageAudio = null, hideTimer = null;

function startSlideshow() {
	playing = autoadvance;
	if (backgroundSound != null) {
		var bg = new Audio(backgroundSound);
		bg.loop = true;
		bg.play();
	}
	if (autohideControls) {
		document.onmousemove = showControls;
		showControls();
	}
	document.getElementById('page').onload = function() {
		document.getElementById('loader').style.display = 'none';
	};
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
	document.getElementById('loader').style.display = 'block';
	document.getElementById('page').src = p[0];
	if (pageAudio != null) pageAudio.pause();
	pageAudio = null;
	if (p[1]) {
		pageAudio = new Audio(p[1]);
		if (playing) pageAudio.play();
	}
	scheduleAdvance();
}

function scheduleAdvance() {
	if (advanceTimer != null) window.clearTimeout(advanceTimer);
	advanceTimer = null;
	var delay = pages[currentPage][2];
	if (playing && delay != null) advanceTimer = window.setTimeout(nextPage, delay);
}

function nextPage() {
	if (currentPage + 1 < pages.length) showPage(currentPage + 1);
	else if (looping) showPage(0);
	else pause();
}

function previousPage() {
	if (currentPage > 0) showPage(currentPage - 1);
	else if (looping) showPage(pages.length - 1);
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
