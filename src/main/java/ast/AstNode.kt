package ast

/** The same syntax node under the name the expression grammar uses. */
typealias AstNode = app.flow.SyntaxNode
