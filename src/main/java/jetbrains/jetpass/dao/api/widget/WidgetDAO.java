/*
 * Widgets can be changed and observed; their archives come back as streams, either whole or as one
 * file named by its path inside the archive, and an uploaded archive can be previewed.
 */
package jetbrains.jetpass.dao.api.widget;

import java.io.InputStream;

import jetbrains.jetpass.api.widget.Widget;
import jetbrains.jetpass.dao.api.MutableDAO;
import jetbrains.jetpass.dao.api.ObservableDAO;

public interface WidgetDAO extends MutableDAO<Widget>, ObservableDAO<Widget> {
    /** The widget an archive holds, read without installing it. */
    Widget previewArchive(InputStream archive);

    InputStream getArchive(String widgetId);

    InputStream getFileFromArchive(String widgetId, String filePath);
}
