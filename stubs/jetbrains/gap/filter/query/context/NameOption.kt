// Stand-in for the filter query language library's completion option: one value offered to the
// user while typing a query, shown with a description, a group heading and an optional icon.
package jetbrains.gap.filter.query.context

/**
 * An option for completion; [weight] ranks it (the project always passes 0).
 */
class NameOption(val name: String, val description: String?, val weight: Int, val group: String?, val icon: String?)
