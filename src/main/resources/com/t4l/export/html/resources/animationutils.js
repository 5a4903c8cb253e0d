// Timing curves and path positions for the page animations.
// Motion: 0 ease in and out, 1 linear, 2 accelerate, 3 decelerate, 4 bounce.
function animationTiming(motion, f) {
	switch (motion) {
	case 0: return (1 - Math.cos(Math.PI * f)) / 2;
	case 2: return f * f;
	case 3: return 1 - (1 - f) * (1 - f);
	case 4:
		if (f < 0.6) return f * f / 0.36;
		var g = (f - 0.8) / 0.2;
		return 1 - 0.1 * (1 - g * g);
	default: return f;
	}
}

// The point at fraction f of the path's length; the path is a list of [x, y] points.
function animationPoint(path, f) {
	if (path == null || path.length == 0) return null;
	if (path.length == 1) return path[0];
	var total = 0, lengths = [];
	for (var i = 1; i < path.length; i++) {
		var d = Math.sqrt(Math.pow(path[i][0] - path[i - 1][0], 2) + Math.pow(path[i][1] - path[i - 1][1], 2));
		lengths.push(d);
		total += d;
	}
	var at = f * total;
	for (var j = 0; j < lengths.length; j++) {
		if (at <= lengths[j] || j == lengths.length - 1) {
			var t = lengths[j] == 0 ? 1 : Math.min(1, at / lengths[j]);
			return [path[j][0] + t * (path[j + 1][0] - path[j][0]), path[j][1] + t * (path[j + 1][1] - path[j][1])];
		}
		at -= lengths[j];
	}
	return path[path.length - 1];
}
