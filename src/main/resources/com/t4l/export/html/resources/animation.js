// One animated page element: it moves along a path (in percent of the page), scales and fades.
function animation(target, path, duration, trigger, delay, motion, loopCycles, reverse,
		scalex, scaley, initialOpacity, finalOpacity) {
	this.target = target;
	this.path = path;
	this.duration = Math.max(1, duration);
	this.trigger = trigger;
	this.delay = delay;
	this.motion = motion;
	this.loopCycles = Math.max(1, loopCycles);
	this.reverse = reverse;
	this.scalex = scalex;
	this.scaley = scaley;
	this.initialOpacity = initialOpacity;
	this.finalOpacity = finalOpacity;
	this.timer = null;
}

animation.prototype.show = function(f) {
	var e = document.getElementById(this.target);
	if (e == null) return;
	var g = animationTiming(this.motion, f);
	var p = animationPoint(this.path, g);
	if (p != null) {
		e.style.left = p[0] + '%';
		e.style.top = p[1] + '%';
	}
	var sx = 1 + (this.scalex - 1) * g, sy = 1 + (this.scaley - 1) * g;
	e.style.transform = 'scale(' + sx + ',' + sy + ')';
	e.style.opacity = this.initialOpacity + (this.finalOpacity - this.initialOpacity) * g;
};

animation.prototype.start = function() {
	var a = this;
	if (a.timer != null) window.clearInterval(a.timer);
	var begin = new Date().getTime() + a.delay;
	a.show(0);
	a.timer = window.setInterval(function() {
		var t = new Date().getTime() - begin;
		if (t < 0) return;
		var cycle = Math.floor(t / a.duration);
		if (cycle >= a.loopCycles) {
			window.clearInterval(a.timer);
			a.timer = null;
			a.show(a.reverse && a.loopCycles % 2 == 0 ? 0 : 1);
			return;
		}
		var f = (t % a.duration) / a.duration;
		a.show(a.reverse && cycle % 2 == 1 ? 1 - f : f);
	}, 40);
};
