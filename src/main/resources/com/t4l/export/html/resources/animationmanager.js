// Runs the page's animations; the page links only this file, which brings in the other two.
if (typeof animation == 'undefined') {
	document.write('<script type="text/javascript" src="scripts/animationutils.js"></scr' + 'ipt>');
	document.write('<script type="text/javascript" src="scripts/animation.js"></scr' + 'ipt>');
}

var animations = [];

function addAnimation(a) {
	animations.push(a);
}

// Animations with a trigger start when their trigger is clicked, the others at once
// (or, with onlyTriggered, not at all).
function initializeAnimations(onlyTriggered) {
	for (var i = 0; i < animations.length; i++) {
		var a = animations[i];
		a.show(0);
		if (a.trigger != null) {
			var e = document.getElementById(a.trigger);
			if (e != null) {
				e.style.cursor = 'pointer';
				e.addEventListener('click', (function(x) { return function() { x.start(); }; })(a));
			}
		} else if (!onlyTriggered) {
			a.start();
		}
	}
}
