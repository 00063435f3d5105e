/* The tree helpers (workspaces, groups, portal) that the program's markup calls. */
var JCMS = window.JCMS || {};
window.JCMS = JCMS;
JCMS.treews = JCMS.treews || {};

/* The tree of workspaces (TreeHelper.printWorkspacesTree). */
JCMS.treews.TreeHelper = {

  /**
   * The plus or minus link of the node of workspace id: closes the open node, or opens the closed
   * one. The open nodes are the classes "openWSNode<id>" of #hiddenDivForOpenNodes, which the
   * parameter classForOpenNodes gives to a page of the tree: the children of the node are those
   * of this page asked again so. Returns false: the page stays.
   */
  toggleWSDiv: function (id) {
    var nodeOf = function (element) {
      var links = element.querySelectorAll('a.treegroupnodeaction');
      for (var i = 0; i < links.length; i++) {
        if (links[i].getAttribute('href').indexOf('wsnode=' + id + '&') >= 0) {
          return links[i];
        }
      }
    };
    var link = nodeOf(document);
    var href = link.getAttribute('href');
    var open = href.indexOf('open=true') >= 0;
    var node = link.parentNode.parentNode;
    var content = node.querySelector('.wscontent');
    if (content) {
      node.removeChild(content);
    }
    document.getElementById('hiddenDivForOpenNodes').classList[open ? 'add' : 'remove']('openWSNode' + id);
    if (open) {
      var page = { href: location.href.replace(/#.*/, '') };
      JCMS.treews.TreeHelper.addClassOpenGroup(page);
      var request = new XMLHttpRequest();
      request.onload = function () {
        var loaded = document.createElement('div');
        loaded.innerHTML = request.responseText;
        var children = nodeOf(loaded).parentNode.parentNode.querySelector('.wscontent');
        if (children) {
          node.appendChild(children);
        }
      };
      request.open('GET', page.href);
      request.send();
    }
    link.setAttribute('href', href.replace('open=' + open, 'open=' + !open));
    var icon = link.getElementsByTagName('img')[0];
    icon.setAttribute('src', icon.getAttribute('src').replace(open ? 'plus' : 'minus', open ? 'minus' : 'plus'));
    return false;
  },

  /**
   * A link of a workspace or a group of the tree, to the page with it selected: gives the classes
   * of the open nodes (#hiddenDivForOpenNodes) to the page as parameter classForOpenNodes, so that
   * they stay open there. Returns true: the link is followed.
   */
  addClassOpenGroup: function (a) {
    var state = document.getElementById('hiddenDivForOpenNodes');
    if (state && state.className) {
      var url = a.href.replace(/([?&])classForOpenNodes=[^&]*&?/, '$1').replace(/[?&]$/, '');
      a.href = url + (url.indexOf('?') < 0 ? '?' : '&') + 'classForOpenNodes=' + encodeURIComponent(state.className);
    }
    return true;
  }
};

/* The trees of groups (Group.printTreeGroup). */
var TreeGroup = {

  /**
   * Opens and closes the groups of the trees: a click on the row of a group that has sub-groups,
   * beside its link or on its icon, shows or hides their lists.
   */
  init: function () {
    var toggle = function (event) {
      if (event.target != this && event.target != this.children[0]) {
        return;
      }
      for (var i = 0; i < this.children.length; i++) {
        var list = this.children[i];
        if (list.tagName == 'UL') {
          list.style.display = list.style.display == 'none' ? '' : 'none';
        }
      }
    };
    var groups = document.querySelectorAll('.WSTreeGroup li');
    for (var i = 0; i < groups.length; i++) {
      if (groups[i].getElementsByTagName('ul').length) {
        groups[i].onclick = toggle;
      }
    }
  },

  /**
   * The title of a tree (global groups or a workspace's): shows or hides the tree and marks the
   * title "open". The markup gives the tree as Prototype's $(id), which jQuery's $ does not find:
   * the tree is the element whose id is the title's without "_title".
   */
  toggle: function (title, target) {
    var tree = document.getElementById(title.id.replace(/_title$/, ''));
    var open = tree.style.display == 'none';
    tree.style.display = open ? '' : 'none';
    title.classList[open ? 'add' : 'remove']('open');
  }
};

/**
 * The icon of a node of a tree (PortletTreeTag, PortletWorkflowTreeHelper): shows or hides the
 * list of its children (id), and shows iconOpen or iconClosed.
 */
function toggleUL(event, id, img, iconOpen, iconClosed) {
  var list = document.getElementById(id);
  var open = list.style.display == 'none';
  list.style.display = open ? 'block' : 'none';
  img.src = open ? iconOpen : iconClosed;
}
