// Form helpers of the Web Invocation Console. Each form row has the id "o." + key, its checkbox (or
// choice radio) the id "c." + key and its value field "e." + key or "a." + key, where the key is
// the path of the XML element, "prefix:name#order:index" segments joined by "/".

// The first element child of node (the caption cell of a row).
function getFirstChild(node) {
  var child = node.firstChild;
  while (child != null && child.nodeType != 1)
    child = child.nextSibling;
  return child;
}

// A value was entered: select its row and the rows of all enclosing elements, so they are sent.
function selectParentFilters(input) {
  var key = input.getAttribute('name').substring(2);
  while (key.length > 0) {
    var box = document.getElementById('c.' + key);
    if (box != null)
      box.checked = true;
    key = key.substring(0, Math.max(key.lastIndexOf('/'), 0));
  }
}

// A mandatory element stays selected.
function readonlyRadio(box) {
  box.checked = true;
}

// Adds one more line of a repeated element below the last one.
function addLine(button) {
  var buttonRow = button.parentNode.parentNode;
  var row = buttonRow.previousSibling;
  while (row.nodeType != 1)
    row = row.previousSibling;
  var index = parseInt(button.getAttribute('index'));
  var oldKey = row.id.substring(2);
  var newKey = oldKey.substring(0, oldKey.lastIndexOf(':') + 1) + (index + 1);
  var copy = row.cloneNode(true);
  renameKeys(copy, oldKey, newKey);
  buttonRow.parentNode.insertBefore(copy, buttonRow);
  button.setAttribute('index', index + 1);
}

function renameKeys(node, oldKey, newKey) {
  if (node.nodeType != 1)
    return;
  var names = ['id', 'name', 'value'];
  for (var i = 0; i < names.length; i++) {
    var value = node.getAttribute(names[i]);
    if (value != null && value.indexOf(oldKey) >= 0)
      node.setAttribute(names[i], value.split(oldKey).join(newKey));
  }
  if (node.tagName == 'INPUT' && node.type == 'text')
    node.value = '';
  if (node.tagName == 'INPUT' && node.type == 'checkbox' && node.title != 'Mandatory parameter')
    node.checked = false;
  for (var child = node.firstChild; child != null; child = child.nextSibling)
    renameKeys(child, oldKey, newKey);
}
