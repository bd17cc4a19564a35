package unnamed

import androidx.work.impl.model.WorkTag
import androidx.work.impl.model.WorkTagDao

/**
 * Inserts a WorkTag row for each tag of the given work id.
 */
fun insertWorkTags(dao: WorkTagDao, id: String, tags: Set<String>) {
    // Each tag becomes its own row for this id; an empty set inserts nothing.
    for (tag in tags) {
        dao.insert(WorkTag(tag, id))
    }
}

/**
 * Forwards to [insertWorkTags].
 */
fun insertWorkTagsDefault(dao: WorkTagDao, id: String, tags: Set<String>) {
    insertWorkTags(dao, id, tags)
}
