package zero.resource.utils

import groovy.xml.MarkupBuilder
import org.apache.abdera.model.Entry
import zero.resource.Member

/**
 * The content of an Atom entry as XOXO: <dl class="xoxo"> with a <dt> (field name) and <dd>
 * (value as the field gives it out) for each field of the member.
 */
class GUtilsImpl extends GUtils {

    String getMemberAsXOXO(Member member) {
        def out = new StringWriter()
        new MarkupBuilder(out).dl('class': 'xoxo') {
            member.type.fields.each { name, field ->
                def value = field.convertFrom(member.getProperty(name))
                dt(name)
                dd(value == null ? '' : value.toString())
            }
        }
        out.toString()
    }

    Map getXOXOAsMap(Entry entry) {
        def content = entry.contentElement?.wrappedValue
        if (!content) {
            return null
        }
        def dl = new XmlSlurper(false, false).parseText(content).'**'.find { it.name() == 'dl' }
        if (!dl) {
            return null
        }
        def map = [:]
        def name = null
        dl.children().each {
            if (it.name() == 'dt') {
                name = it.text().trim()
            } else if (it.name() == 'dd' && name != null) {
                map[name] = it.text()
                name = null
            }
        }
        map
    }
}
