// Page layout for an exported page: sizes the canvas by the page's scaling mode and shows it.
var pageWidth = 0, pageHeight = 0, pageScaling = 0;

// mode 0: the page's own size, 1: scaled to the window's width, 2: scaled to fit the window
function initialize(width, height, scaling) {
	pageWidth = width;
	pageHeight = height;
	pageScaling = scaling;
	window.onresize = function() { layout(); };
}

function layout() {
	var canvas = document.getElementById('canvas');
	if (canvas == null) return;
	var w = pageWidth, h = pageHeight;
	if (pageScaling == 1 && pageWidth > 0) {
		w = window.innerWidth;
		h = Math.round(w * pageHeight / pageWidth);
	} else if (pageScaling == 2 && pageWidth > 0 && pageHeight > 0) {
		var s = Math.min(window.innerWidth / pageWidth, window.innerHeight / pageHeight);
		w = Math.round(pageWidth * s);
		h = Math.round(pageHeight * s);
	}
	if (w > 0 && h > 0) {
		canvas.style.width = w + 'px';
		canvas.style.height = h + 'px';
		if (pageWidth > 0) canvas.style.fontSize = (100 * w / pageWidth) + '%';
	}
	canvas.style.visibility = 'visible';
}
