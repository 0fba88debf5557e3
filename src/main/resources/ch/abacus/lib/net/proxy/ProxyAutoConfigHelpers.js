/*
 * The functions that proxy auto-config (PAC) scripts call, run by Rhino before the script itself.
 * Names are resolved through java.net.InetAddress; IPv4 addresses only for isInNet.
 */

function isPlainHostName(host) {
  return String(host).indexOf(".") < 0;
}

function dnsDomainIs(host, domain) {
  host = String(host);
  domain = String(domain);
  return host.length >= domain.length && host.substring(host.length - domain.length) == domain;
}

function localHostOrDomainIs(host, hostdom) {
  host = String(host);
  hostdom = String(hostdom);
  return host == hostdom || (isPlainHostName(host) && hostdom.indexOf(host + ".") == 0);
}

function dnsResolve(host) {
  try {
    return String(java.net.InetAddress.getByName(String(host)).getHostAddress());
  } catch (e) {
    return null;
  }
}

function isResolvable(host) {
  return dnsResolve(host) != null;
}

function myIpAddress() {
  try {
    return String(java.net.InetAddress.getLocalHost().getHostAddress());
  } catch (e) {
    return "127.0.0.1";
  }
}

function dnsDomainLevels(host) {
  return String(host).split(".").length - 1;
}

/** True when the host, a name or an IPv4 address, masked equals the pattern masked. */
function isInNet(host, pattern, mask) {
  var ip = /^\d+\.\d+\.\d+\.\d+$/.test(String(host)) ? String(host) : dnsResolve(host);
  if (ip == null || ip.indexOf(":") >= 0) {
    return false;
  }
  var a = ip.split("."), p = String(pattern).split("."), m = String(mask).split(".");
  for (var i = 0; i < 4; i++) {
    if ((a[i] & m[i]) != (p[i] & m[i])) {
      return false;
    }
  }
  return true;
}

/** Shell expression match: * is any text, ? any one character, all else is literal. */
function shExpMatch(str, shexp) {
  var re = String(shexp).replace(/[.+^${}()|[\]\\]/g, "\\$&").replace(/\*/g, ".*").replace(/\?/g, ".");
  return new RegExp("^" + re + "$").test(String(str));
}

var PAC_DAYS = ["SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"];
var PAC_MONTHS = ["JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"];

/** The arguments less a trailing "GMT", and whether it was there. */
function pacTimeArgs(args) {
  var list = Array.prototype.slice.call(args);
  var gmt = list.length > 0 && list[list.length - 1] == "GMT";
  if (gmt) {
    list.pop();
  }
  return {list: list, gmt: gmt, now: new Date()};
}

/** True when value lies between start and end, both included; a start after the end wraps around. */
function pacInRange(value, start, end) {
  return start <= end ? start <= value && value <= end : value >= start || value <= end;
}

function weekdayRange(wd1, wd2) {
  var t = pacTimeArgs(arguments);
  var day = t.gmt ? t.now.getUTCDay() : t.now.getDay();
  var start = PAC_DAYS.indexOf(String(t.list[0]));
  var end = t.list.length > 1 ? PAC_DAYS.indexOf(String(t.list[1])) : start;
  return start >= 0 && end >= 0 && pacInRange(day, start, end);
}

/**
 * dateRange(day | month | year [, the same kind again] [, "GMT"]), or the two halves of
 * day month, month year, or day month year; months by name, years with four digits.
 */
function dateRange() {
  var t = pacTimeArgs(arguments);
  var now = {
    d: t.gmt ? t.now.getUTCDate() : t.now.getDate(),
    m: (t.gmt ? t.now.getUTCMonth() : t.now.getMonth()) + 1,
    y: t.gmt ? t.now.getUTCFullYear() : t.now.getFullYear()
  };
  var fields = [];
  var values = [];
  for (var i = 0; i < t.list.length; i++) {
    var v = t.list[i];
    var month = PAC_MONTHS.indexOf(String(v));
    var field = month >= 0 ? "m" : (Number(v) > 31 ? "y" : "d");
    values.push(month >= 0 ? month + 1 : Number(v));
    fields.push(field);
  }
  var half = values.length == 1 ? 1 : values.length / 2;
  function key(get) {
    var k = 0;
    for (var j = 0; j < half; j++) {
      k += get(j) * {d: 1, m: 100, y: 10000}[fields[j]];
    }
    return k;
  }
  var start = key(function (j) { return values[j]; });
  var end = values.length == 1 ? start : key(function (j) { return values[half + j]; });
  return pacInRange(key(function (j) { return now[fields[j]]; }), start, end);
}

/**
 * timeRange(hour [, hour]), timeRange(h1, m1, h2, m2) or timeRange(h1, m1, s1, h2, m2, s2),
 * each optionally followed by "GMT"; compared at the precision given.
 */
function timeRange() {
  var t = pacTimeArgs(arguments);
  var parts = t.gmt
      ? [t.now.getUTCHours(), t.now.getUTCMinutes(), t.now.getUTCSeconds()]
      : [t.now.getHours(), t.now.getMinutes(), t.now.getSeconds()];
  var n = t.list.length;
  var half = n <= 2 ? 1 : n / 2;
  function seconds(a, from) {
    var s = 0;
    for (var j = 0; j < 3; j++) {
      s = s * 60 + (j < half ? Number(a[from + j]) : 0);
    }
    return s;
  }
  var now = seconds(parts, 0);
  var start = seconds(t.list, 0);
  var end = seconds(t.list, n == 1 ? 0 : half);
  // the end takes in its whole last unit: an hour, a minute or a second
  end += [3600, 60, 1][half - 1] - 1;
  return pacInRange(now, start, end);
}
