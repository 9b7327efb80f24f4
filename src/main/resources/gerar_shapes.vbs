' gerar_shapes.vbs - chamado pelo ShapeAppGUI no Windows (wscript gerar_shapes.vbs), na pasta de trabalho.
' Le resumo_medidas.xlsx com o Excel (COM) e desenha um retangulo por peca em shapes_gerados.xlsx,
' como o fallback ExcelVisualizer. So grava "ok" em process.status depois de salvar e fechar o Excel;
' em qualquer erro nao grava "ok", e o programa usa o fallback.
Option Explicit

Const PX_POR_UNIDADE = 28   ' padrao de px_por_unidade no config.json
Const PT_POR_PX = 0.75      ' o Excel posiciona shapes em pontos
Const ESPACO_VERTICAL = 40  ' px
Const TAMANHO_FONTE_MIN = 6
Const TAMANHO_FONTE_MAX = 10
Const msoShapeRectangle = 1
Const msoAlignCenter = 2
Const msoAnchorMiddle = 3
Const xlOpenXMLWorkbook = 51

Dim fso, pasta, excel, falhou
Set fso = CreateObject("Scripting.FileSystemObject")
pasta = CreateObject("WScript.Shell").CurrentDirectory

On Error Resume Next
Set excel = CreateObject("Excel.Application")
If Err.Number = 0 Then GerarShapes
falhou = (Err.Number <> 0)
excel.Quit
Set excel = Nothing
Err.Clear
On Error GoTo 0

If Not falhou Then
    Dim status
    Set status = fso.CreateTextFile(fso.BuildPath(pasta, "process.status"), True)
    status.WriteLine "ok"
    status.Close
End If

Sub GerarShapes()
    Dim entrada, planilha, saida, folha, shape, ultima, i, linha, id, larguraPx, alturaPx, tamanhoFonte
    excel.Visible = False
    excel.DisplayAlerts = False

    Set entrada = excel.Workbooks.Open(fso.BuildPath(pasta, "resumo_medidas.xlsx"), 0, True)
    Set planilha = entrada.Worksheets(1)
    Set saida = excel.Workbooks.Add
    Set folha = saida.Worksheets(1)
    folha.Name = "Shapes"

    ultima = planilha.UsedRange.Row + planilha.UsedRange.Rows.Count - 1
    linha = 2
    For i = 2 To ultima
        ' Uma linha sem ID, largura ou altura nao gera shape.
        If Len(planilha.Cells(i, 1).Text) > 0 And Len(planilha.Cells(i, 2).Text) > 0 And Len(planilha.Cells(i, 3).Text) > 0 Then
            id = Trim(planilha.Cells(i, 1).Text)
            larguraPx = Int(ParaNumero(planilha.Cells(i, 2).Text) * PX_POR_UNIDADE)
            alturaPx = Int(ParaNumero(planilha.Cells(i, 3).Text) * PX_POR_UNIDADE)

            Set shape = folha.Shapes.AddShape(msoShapeRectangle, folha.Cells(linha, 2).Left, folha.Cells(linha, 2).Top, _
                larguraPx * PT_POR_PX, alturaPx * PT_POR_PX)
            shape.Fill.ForeColor.RGB = RGB(255, 0, 0)

            tamanhoFonte = larguraPx / 5
            If tamanhoFonte > TAMANHO_FONTE_MAX Then tamanhoFonte = TAMANHO_FONTE_MAX
            If tamanhoFonte < TAMANHO_FONTE_MIN Then tamanhoFonte = TAMANHO_FONTE_MIN
            With shape.TextFrame2
                .VerticalAnchor = msoAnchorMiddle
                .WordWrap = False
                .TextRange.Text = id
                .TextRange.ParagraphFormat.Alignment = msoAlignCenter
                .TextRange.Font.Bold = True
                .TextRange.Font.Name = "Arial"
                .TextRange.Font.Size = tamanhoFonte
                .TextRange.Font.Fill.ForeColor.RGB = RGB(255, 255, 0)
            End With

            folha.Cells(linha, 1).NumberFormat = "@"
            folha.Cells(linha, 1).Value = id
            linha = linha + Int((alturaPx + ESPACO_VERTICAL) / 20) ' 1 linha ~ 20px
        End If
    Next

    entrada.Close False
    saida.SaveAs fso.BuildPath(pasta, "shapes_gerados.xlsx"), xlOpenXMLWorkbook
    saida.Close False
End Sub

' Os valores vem como texto com ponto ("1.50"); CDbl segue o separador decimal do Windows.
Function ParaNumero(texto)
    Dim separador
    separador = Mid(CStr(0.5), 2, 1)
    ParaNumero = CDbl(Replace(Replace(Trim(texto), ",", "."), ".", separador))
End Function
