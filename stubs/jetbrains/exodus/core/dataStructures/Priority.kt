// Stand-in for the entity store library's job priorities.
package jetbrains.exodus.core.dataStructures

enum class Priority { lowest, below_normal, normal, above_normal, highest }
