// Stand-in for the web-bean UI framework's (server core) page script DynamicOptionList: the options of a select
// that depend on the value chosen in another select (addOptions(parentValue, text, value, ...), setDefaultOption,
// init(form) and populate() fill the target select; printOptions is kept for the pages that call it).
function DynamicOptionList(target, parent) {
  this.target = target; this.parent = parent; this.options = {}; this.defaults = {}; this.form = null;
}
DynamicOptionList.prototype.addOptions = function (key) {
  var list = this.options[key] || (this.options[key] = []);
  for (var i = 1; i + 1 < arguments.length; i += 2) list.push([arguments[i], arguments[i + 1]]);
};
DynamicOptionList.prototype.setDefaultOption = function (key, value) { this.defaults[key] = value; };
DynamicOptionList.prototype.init = function (form) { this.form = form; this.populate(); };
DynamicOptionList.prototype.printOptions = function () {};
DynamicOptionList.prototype.populate = function () {
  var form = this.form || document.forms[0];
  var target = form.elements[this.target], key = form.elements[this.parent].value;
  var list = this.options[key] || [];
  target.options.length = 0;
  for (var i = 0; i < list.length; i++) target.options[i] = new Option(list[i][0], list[i][1], false, list[i][1] == this.defaults[key]);
};
