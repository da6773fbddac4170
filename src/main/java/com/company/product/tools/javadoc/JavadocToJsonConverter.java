/*
 * Parses every Java source under a fixed API source folder with JavaParser, using parallel
 * parsing. For each file that parsed and whose first top-level type is an interface, it prints the
 * interface name and then any comment attached to it. Files that fail to parse are skipped without
 * a message, as are files whose first type is a class, an enum or another kind.
 */
package com.company.product.tools.javadoc;

import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.ClassOrInterfaceDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.ast.comments.Comment;
import com.github.javaparser.utils.SourceRoot;

import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;

/**
 * Prints the names and comments of the interfaces found in the API sources.
 */
public class JavadocToJsonConverter {

  public static void main(String[] args) {
    System.out.println("######### Javadoc to JSON converter #########");

    // The path is relative to the working directory and uses backslash separators.
    SourceRoot sourceRoot = new SourceRoot(Paths.get("core-subprojects\\product-api\\src\\main\\java"));
    List<ParseResult<CompilationUnit>> results = sourceRoot.tryToParseParallelized();

    for (ParseResult<CompilationUnit> result : results) {
      if (result.isSuccessful() && result.getResult().isPresent()) {
        CompilationUnit unit = result.getResult().get();
        // Only the first declared type is checked; a unit with no types yields null, which fails
        // the instanceof test.
        TypeDeclaration<?> mainType = unit.getTypes().getFirst().orElse(null);

        if (mainType instanceof ClassOrInterfaceDeclaration) {
          ClassOrInterfaceDeclaration classDefinition = (ClassOrInterfaceDeclaration)mainType;

          // Classes pass the instanceof test too, so this is what limits output to interfaces.
          if (classDefinition.isInterface()) {
            System.out.println(classDefinition.getName());
            Optional<Comment> comment = classDefinition.getComment();

            if (comment.isPresent()) {
              System.out.println(comment.get());
            }
          }
        }
      }
    }
  }
}
