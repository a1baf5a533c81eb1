package com.valrorel.gfm_application;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.LinkedList;

/**
 * Helpers for walking and building folder trees through DocumentFile.
 */
public class WorkWithFiles {

    // Метод принимает значение всех папок, которые вы будете
    // создавать в виде переменных аргументов, и возвращает
    // конечную поддиректорию
    public DocumentFile createDirectories(DocumentFile root, String... paths) {

        DocumentFile currentDirectory = root;

        // Ищем или создаем каждую директорию
        for (String path : paths) {

            // Matches by exact name. A file with the same name does not count, and a directory is
            // created next to it.
            DocumentFile foundDirectory
                    = findChildDocument(currentDirectory,
                    path);

            // Если она нашлась
            if (foundDirectory != null
                    && foundDirectory.isDirectory()) {

                currentDirectory = foundDirectory;
            }

            // Или не нашлась
            else {

                currentDirectory
                        = currentDirectory.createDirectory(path);

                // A failed create stops the walk and returns null, and directories already made
                // stay. With no paths, root itself is returned.
                if (currentDirectory == null) {
                    return null;
                }
            }
        }

        // Возвращаем конечную директорию
        return currentDirectory;
    }

    // Метод принимает значение родительского каталога
    // и имя дочернего каталога и возвращает дочерний каталог,
    // если найден
    // Или же возвращает null в случае отсутствия
    public DocumentFile findChildDocument(
            DocumentFile directory,
            String childName) {

        // Получент доступ к массиву документов
        // в директории
        for (DocumentFile document : directory
                .listFiles()) {

            // Возвращаем, если нашли
            if (childName.equals(document.getName())) {
                // Returns the first child whose name equals childName; each call lists the whole
                // directory.
                return document;
            }
        }

        // Возвращаем null, если не нашли
        return null;
    }

    // Метод принимает найденный DocumentFile и последовательность
    // значений директорий и возвращает найденный DocumentFile
    // или null, в случае неудачи
    public DocumentFile findFile(
            DocumentFile currentDirectory,
            String... paths) {

        // Each step is checked for null before the next lookup, so a missing middle part returns
        // null. A missing last part comes back as null from the final findFile.
        for (String currentPath : paths) {

            // Если текущей директории указатель на null
            if (currentDirectory == null) {
                return null;
            }

            // Ищем файл по имени
            currentDirectory = currentDirectory
                    .findFile(currentPath);
        }

        return currentDirectory;
    }

    // Метод для получения полного пути к объекту DocumentFile
    // и возвращаем его в качестве значения String
    public String getFullPath(DocumentFile file) {

        // A null file gives an empty string.
        if (file == null)
            return "";

        // Находим значения путей
        LinkedList<String> paths = new LinkedList<>();

        // Получаем путь к родительской директории по очереди
        for (DocumentFile i = file; i != null;
             i = i.getParentFile()) {
            // Names are collected from the file up to the top parent DocumentFile knows, so the
            // root ends up first.
            paths.addFirst(i.getName());
        }

        StringBuilder resultPath = new StringBuilder();

        // Разделяем пути средствами системы
        for (String path : paths) {

            resultPath.append(path)
                    .append(File.separator);
        }

        // Удаляем последный разделитель
        if (resultPath.length() > 0) {
            // Drops the trailing separator: Docs, GFM, a.txt give "Docs/GFM/a.txt" where the
            // separator is "/".
            resultPath.setLength(resultPath.length() - 1);
        }

        return resultPath.toString();
    }
}
