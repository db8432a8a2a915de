import groovy.xml.XmlUtil
import zero.core.webtools.MessageFormatter as M
import zero.core.webtools.user.ClientMessageFormatter
import zero.core.webtools.user.UserServiceWrapper as Users

def onGET() { page(null) }

def onPOST() {
    def name = request.params.name[] ?: ''
    def groups = request.params.groups[] ?: ''
    def done
    switch (request.params.action[]) {
        case 'add': done = ['user.added', 'user.not.added', Users.addUser(name, request.params.password[], groups)]; break
        case 'update': done = ['user.updated', 'user.not.updated', Users.updateUser(name, request.params.password[], groups)]; break
        case 'delete': done = ['user.deleted', 'user.not.deleted', Users.deleteUser(name)]; break
        default: request.status = 400; return
    }
    if (!done[2]) request.status = 400
    page(ClientMessageFormatter.getMessage(done[2] ? done[0] : done[1], [name] as Object[]))
}

def page(message) {
    def e = { XmlUtil.escapeXml(String.valueOf(it)) }
    def csrf = getCSRFProtectionFormField(request.uri[])
    def form = { action, fields, label -> "<form method='post' action='users.groovy'>${csrf}<input type='hidden' name='action' value='${action}'>${fields}<input type='submit' value='${e(label)}'></form>" }
    print "<html><head><title>${e(M.getMessage('users.title'))}</title></head><body><h1>${e(M.getMessage('users.title'))}</h1>"
    if (message) print "<p class='message'>${e(message)}</p>"
    def items = Users.listUsers().items
    if (items.isEmpty()) print "<p>${e(M.getMessage('users.none'))}</p>"
    print "<table><tr><th>${e(M.getMessage('users.name'))}</th><th>${e(M.getMessage('users.groups'))}</th><th></th></tr>"
    items.sort { it.name }.each { u ->
        def who = "<input type='hidden' name='name' value='${e(u.name)}'>"
        print "<tr><td>${e(u.name)}</td><td>${e(u.groups)}</td><td>"
        print form('update', who + "<input type='password' name='password'><input name='groups' value='${e(u.groups)}'>", M.getMessage('users.update'))
        print form('delete', who, M.getMessage('users.delete'))
        print "</td></tr>"
    }
    print "</table><h2>${e(M.getMessage('users.add'))}</h2>"
    print form('add', "<label>${e(M.getMessage('users.name'))} <input name='name'></label> <label>${e(M.getMessage('users.password'))} <input type='password' name='password'></label> <label>${e(M.getMessage('users.groups'))} <input name='groups' title='${e(M.getMessage('users.groups.hint'))}'></label>", M.getMessage('users.add'))
    print "</body></html>"
}
